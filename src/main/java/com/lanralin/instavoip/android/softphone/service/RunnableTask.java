/*
 * Base class for work that runs with before and after chains, all on the calling thread: first
 * each before-chain task, then this task's execute, then each after-chain task. Chained tasks run
 * only their own execute, not their own chains.
 */
package com.lanralin.instavoip.android.softphone.service;

import java.util.ArrayList;
import java.util.Collection;

public abstract class RunnableTask {

	protected Runnable runnable;

	protected Collection<RunnableTask> runBeforeChain = new ArrayList<RunnableTask>();
	protected Collection<RunnableTask> runAfterChain = new ArrayList<RunnableTask>();

	protected abstract void execute();

	public void runTask() {
		if (runBeforeChain.size() > 0) {
			for (RunnableTask task : runBeforeChain) {
				task.execute();
			}
		}
		execute();
		if (runAfterChain.size() > 0) {
			for (RunnableTask task : runAfterChain) {
				task.execute();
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
