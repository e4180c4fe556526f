/*
 * Gives the process one lazily created executor with two fixed worker threads; tasks passed
 * through getExecutor run at most two at a time, and the rest wait in its queue.
 */
package com.bratalia.screenrecord.library

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * One shared pool for the library's background work, such as saving screenshots.
 */
class MyThreadPoolManager private constructor() {

    private val mExecutor: Executor = Executors.newFixedThreadPool(2)

    fun getExecutor(): Executor {
        return mExecutor
    }

    companion object {
        private val sInstance by lazy { MyThreadPoolManager() }

        fun getInstance(): MyThreadPoolManager {
            return sInstance
        }
    }
}
