/*
 * Times consecutive tasks: each afterExecute logs and stores milliseconds since the last
 * beforeExecute or afterExecute, and finished logs their sum beside wall time since construction.
 * Call beforeExecute once before the first task.
 */
package eos.uptrade.ui_components.utility

import android.util.Log

class EosUiPerformance(className:String) {
    var list = ArrayList<Long>()
    var tag: String = className
    val startTime = System.currentTimeMillis()

    var timestamp: Long = 0

    fun beforeExecute() {
        timestamp = System.currentTimeMillis()
    }

    fun afterExecute(task: String) {
        val elapsedTime = System.currentTimeMillis() - timestamp
        list.add(elapsedTime)

        elapsedTime.toString().plus(" \t\tMillis for Task: $task").let {
            Log.i(tag, it)
        }
        beforeExecute()
    }

    fun finished(taskNameTag: String) {
        var total: Long = 0
        // Sums only measured intervals, so gaps between tasks don't count toward the total.
        for (item in list) total += item

        ("$taskNameTag took $total Millis Total. During a period of: ${
            System.currentTimeMillis() - startTime}" +
                " Millis").let { Log.i(tag, it) }
        Log.i(tag, "-------------------------------------------------------------")
    }

}
