/*
 * Runs suspend blocks on the Default dispatcher in one shared scope.
 */
package com.vallerex.extentions

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 协程作用域：launch 在协程中运行代码块
 */
class RxLifeScope {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope and the other launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun launch(block: suspend CoroutineScope.() -> Unit): Job {
        return scope.launch(block = block)
    }
}
