/*
 * Sets up SecureTransport when the process starts and gives Coil an image loader whose OkHttp
 * client ignores system proxies and runs SecureTransport's interceptor.
 */
package com.team.chat

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import com.team.chat.net.SecureTransport
import java.net.Proxy
import okhttp3.OkHttpClient

class TeamChatApp : Application(), ImageLoaderFactory {
    override fun onCreate() {
        super.onCreate()
        // 先于一切网络请求初始化安全传输。
        SecureTransport.initialize(this)
    }

    /**
     * Coil asks the Application for its loader through this factory, so image loads go through
     * this client and not a default one.
     */
    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this)
        .okHttpClient(
            OkHttpClient.Builder()
                .proxy(Proxy.NO_PROXY) // 不走系统代理
                .addInterceptor(SecureTransport.EncryptedInterceptor()) // 图片请求同样走加密拦截器
                .build(),
        )
        .build()
}
