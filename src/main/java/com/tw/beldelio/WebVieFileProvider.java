/*
 * A FileProvider subclass that adds nothing of its own, so it behaves exactly as FileProvider.
 */
package com.tw.beldelio;

import android.support.v4.content.FileProvider;

public class WebVieFileProvider extends FileProvider{
    //这个类继承FileProvider  等于向目标的Activity提供的一个可读取的文件路径
}
