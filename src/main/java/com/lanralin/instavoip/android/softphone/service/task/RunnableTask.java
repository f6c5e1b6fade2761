/*
 * Base class for work that runs as a queue of linked tasks: this task's before chain, then the
 * task itself, then its one-shot after chain, then its repeating after chain. Each task receives
 * the shared queue in execute. The next task runs only when the current task calls runNext with
 * that queue, so tasks can continue the chain asynchronously or stop it.
 */
package com.lanralin.instavoip.android.softphone.service.task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Queue;

public abstract class RunnableTask {

	@SuppressWarnings("unused")
	private static final String TAG = "RunnableTask";
        
	protected Runnable runnable;
	protected Collection<RunnableTask> runBeforeChain = new ArrayList<RunnableTask>();
	protected Collection<RunnableTask> runAfterChain = new ArrayList<RunnableTask>();
    /**
     * Tasks that run after this one only on the next runTask call; they are then discarded.
     */
    protected Collection<RunnableTask> runAfterOnceChain = new ArrayList<RunnableTask>();

	protected abstract void execute(final Queue<RunnableTask> taskQueue);

	/**
	 * Example: before [A], after-once [B], after [C] gives the queue A, this, B, C. On later calls
	 * the queue is A, this, C.
	 */
	public void runTask() {
		Queue<RunnableTask> taskQueue = new LinkedList<RunnableTask>();

		if (runBeforeChain.size() > 0) {
			for (RunnableTask task : runBeforeChain) {
			    taskQueue.offer(task);
			}
		}
        taskQueue.offer(this);

        if (runAfterOnceChain.size() > 0) {
            for (RunnableTask task : runAfterOnceChain) {
                taskQueue.offer(task);
            }
            // Clearing the list once the tasks are queued makes them one-shot.
            runAfterOnceChain.clear();
        }
        if (runAfterChain.size() > 0) {
            for (RunnableTask task : runAfterChain) {
                taskQueue.offer(task);
            }
        }
        // This runs only the head of the queue. The rest waits for that task's execute to call
        // runNext.
        runNext(taskQueue);
	}


	/**
	 * Polls one task and calls its execute with the same queue. Does nothing for a null or empty
	 * queue, so runNow's execute(null) path and the end of a chain are both no-ops here.
	 */
	public void runNext(Queue<RunnableTask> taskQueue) {
		if (taskQueue!=null && taskQueue.size() > 0) {
		    final RunnableTask task = taskQueue.poll();
		    if(task != null){
			task.execute(taskQueue);
		    }
		}
	}

	public Runnable getRunnable() {
		return runnable;
	}

	public void setRunnable(Runnable runnable) {
		this.runnable = runnable;
	}


}
