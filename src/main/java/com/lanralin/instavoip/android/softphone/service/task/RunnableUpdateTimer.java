/*
 * Schedules RunnableTask subclasses by class on a five-thread scheduled pool, keeping at most one
 * instance per class name in runnableHash. Each add wraps a new instance in a Runnable that runs
 * it and then either reschedules itself after the interval or removes the instance from the map.
 * Cancellation marks that Runnable in cancelledRunnables, so its next run returns without running
 * the task or rescheduling. Tasks flagged to start immediately wait in a list until start is
 * called. runBefore and runAfter attach new instances to the chains of an already added task.
 */
package com.lanralin.instavoip.android.softphone.service.task;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Map.Entry;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class RunnableUpdateTimer {

	@SuppressWarnings("unused")
	private static final String TAG = "RunnableUpdateTimer";
	
	/**
	 * Static, so every RunnableUpdateTimer instance shares this pool. Shutting it down in stopAll
	 * affects all of them.
	 */
	private static final ScheduledExecutorService mUpdateTimer = Executors.newScheduledThreadPool(5);
	protected Handler mHandler = new Handler();

	/**
	 * Maps a task class name to the current instance for that class. Writes lock on this map.
	 */
	private HashMap<String, RunnableTask> runnableHash = new HashMap<String, RunnableTask>();	
	private List<Runnable> startImmediateList = new ArrayList<Runnable>();
	/**
	 * Synchronized because pool threads remove entries while callers add them.
	 */
	private final Set<Runnable> cancelledRunnables = Collections.synchronizedSet(new HashSet<Runnable>());

	public RunnableUpdateTimer() {
	}

	/**
	 * Marks every registered task cancelled, then shuts the shared pool down immediately.
	 */
	public void stopAll() {
		synchronized (runnableHash) {
			Iterator<RunnableTask> it = runnableHash.values().iterator();
			while (it.hasNext()) {
				cancel(it.next().getClass());
			}
		}

		mUpdateTimer.shutdownNow();
	}

	public void runAllNow() {
		synchronized (runnableHash) {
			Iterator<RunnableTask> it = runnableHash.values().iterator();
			while (it.hasNext()) {
				runNow(it.next().getClass());
			}
		}
	}
	
	/**
	 * Runs the registered instance's runTask synchronously on the calling thread, with its chains.
	 * If the class was never added, it makes a new instance and calls execute(null) instead, so no
	 * chains run. Instantiation failures are printed and swallowed.
	 */
	public <T extends RunnableTask> void runNow(Class<T> clazz) {
		boolean returnListener = false;
		for (Entry<String, RunnableTask> entry : runnableHash.entrySet()) {
			if (entry.getKey().compareTo(clazz.getName()) == 0) {
				entry.getValue().runTask();
				returnListener = true;
			}
		}
		if (!returnListener) {
			try {
				clazz.newInstance().execute(null);
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The task's Runnable is scheduled on the executor, not posted to mHandler. Adding it to
	 * cancelledRunnables is what stops it: its next run sees the mark, clears it and returns
	 * without running or rescheduling.
	 */
	public <T extends RunnableTask> void cancel(Class<T> clazz) {
		Runnable callback = runnableHash.get(clazz.getName()).runnable;
		if (callback != null) {
			mHandler.removeCallbacks(callback);
			cancelledRunnables.add(callback);
		}
	}

	/**
	 * With every true, the new instance runs after each run of the anchor task. With every false,
	 * it runs only after the anchor's next run. Throws TaskNotConfiguredException if the anchor
	 * class was not added first.
	 */
	public <T extends RunnableTask, R extends RunnableTask> void runAfter(Class<T> taskToRun, Class<R> taskToRunAfter, boolean every) throws TaskNotConfiguredException {
		final RunnableTask taskToRunAfterInstance = runnableHash.get(taskToRunAfter.getName()); 
		if (taskToRunAfterInstance == null) {
			throw new TaskNotConfiguredException();
		}
		try {
			RunnableTask taskToRunInstance = taskToRun.newInstance();
			if(every){
			    taskToRunAfterInstance.runAfterChain.add(taskToRunInstance);
			}else{
			    taskToRunAfterInstance.runAfterOnceChain.add(taskToRunInstance);
			}

		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		
	}

	public class TaskNotConfiguredException extends Exception {
	}

	/**
	 * Adds a new instance of taskToRun to the before chain of the added taskToRunBefore instance,
	 * so it runs before each of that task's runs.
	 */
	public <T extends RunnableTask>void runBefore(Class<T> taskToRun, Class<T> taskToRunBefore, boolean every) throws TaskNotConfiguredException {
		final RunnableTask taskToRunBeforeInstance = runnableHash.get(taskToRunBefore.getName()); 
		if (taskToRunBeforeInstance == null) {
			throw new TaskNotConfiguredException();
		}
		try {
			RunnableTask taskToRunInstance = taskToRun.newInstance();
			taskToRunBeforeInstance.runBeforeChain.add(taskToRunInstance);
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}



	/**
	 * Creates a fresh instance of clazz and registers it under the class name, replacing any
	 * earlier instance. A repeating task reschedules itself interval units after each run ends, so
	 * the spacing is measured from the end of one run to the start of the next. A non-repeating
	 * task removes itself from the map after its single run.
	 */
	public <T extends RunnableTask> void add(Class<T> clazz, boolean startImmediately, final boolean repeat, final TimeUnit units, final int interval) {
	    try {
		final RunnableTask dataTask = clazz.newInstance();

		final Runnable timerTask = new Runnable() {
		    @Override
		    public void run() {
			// A cancelled Runnable consumes its mark here and stops, so neither the task nor the
			// reschedule happens.
			if (cancelledRunnables.remove(this)) {
			    return;
			}
			// Exceptions from the task are printed so they do not stop the rescheduling below.
			try {
			    dataTask.runTask();
			} catch (Exception e) {
			    e.printStackTrace();
			}
			if (repeat) {
			    // Repeats only while this instance is still the one the map holds for this
			    // class, so a replaced instance stops.
			    synchronized (runnableHash) {
				if (runnableHash.get(dataTask.getClass().getName()) == dataTask) {
				    mUpdateTimer.schedule(this, interval, units);
				}
			    }
			}
			else {
			    synchronized (runnableHash) {
				runnableHash.remove(dataTask.getClass().getName());
			    }
			}
		    }
		};

		dataTask.setRunnable(timerTask);

		synchronized (runnableHash) {
		    runnableHash.put(dataTask.getClass().getName(), dataTask);
		}

		// Immediate tasks are only queued here and do not run until start is called.
		if (startImmediately) {
		    startImmediateList.add(timerTask);
		} else {
		    mUpdateTimer.schedule(timerTask, interval, units);
		}
	    } catch (InstantiationException e) {
		e.printStackTrace();
	    } catch (IllegalAccessException e) {
		e.printStackTrace();
	    }

	}



	/**
	 * Submits each queued immediate task to the pool. A repeating task then reschedules itself
	 * after its first run.
	 */
	public void start() {
	    for (Runnable r : startImmediateList) {
		mUpdateTimer.execute(r);
	    }		
	}

}
