package com.braletra.scandock.activity;

import java.util.LinkedList;

/**
 * Runs the added tasks one at a time, in the order added, on the queue's own background thread.
 * Tasks added before start() wait for it; stop() lets a running task finish and keeps the rest.
 */
public class TaskQueue {
	private final LinkedList<Runnable> tasks = new LinkedList<Runnable>();
	private Thread thread = null;
	private boolean running = false;
	// 1 while a task is running, so getQueueCount() is 0 only when all added work is done
	private int active = 0;

	public void start() {
		synchronized (tasks) {
			if (running) {
				return;
			}
			running = true;
			final Thread previous = thread;
			thread = new Thread(new Runnable() {
				public void run() {
					// A stopped thread may still be finishing its task; wait for it so tasks never overlap.
					if (previous != null) {
						try {
							previous.join();
						} catch (InterruptedException e) {
							return;
						}
					}
					runTasks();
				}
			});
			thread.setDaemon(true);
			thread.start();
		}
	}

	public void stop() {
		synchronized (tasks) {
			running = false;
			tasks.notifyAll();
		}
	}

	public void addTask(Runnable task) {
		synchronized (tasks) {
			tasks.addLast(task);
			tasks.notifyAll();
		}
	}

	/**
	 * Drops the tasks not yet run; a running task finishes.
	 */
	public void CancelQueue() {
		synchronized (tasks) {
			tasks.clear();
		}
	}

	/**
	 * Tasks waiting plus the one running.
	 */
	public int getQueueCount() {
		synchronized (tasks) {
			return tasks.size() + active;
		}
	}

	private void runTasks() {
		Thread self = Thread.currentThread();
		while (true) {
			Runnable task;
			synchronized (tasks) {
				while (running && thread == self && tasks.isEmpty()) {
					try {
						tasks.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				if (!running || thread != self) {
					return;
				}
				task = tasks.removeFirst();
				active = 1;
			}
			try {
				task.run();
			} catch (Exception e) {
				e.printStackTrace();
			}
			synchronized (tasks) {
				active = 0;
			}
		}
	}
}
