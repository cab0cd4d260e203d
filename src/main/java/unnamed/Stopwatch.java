/*
 * Measures wall-clock milliseconds: start begins a fresh run, and getElapsed returns the time
 * since then. Before the first start it reports 0.
 */
package unnamed;

import java.util.Date;

public class Stopwatch
{
	private boolean running;

	private long startTime;
	private long accumulated;
	private long storedElapsed;

	public Stopwatch()
	{
		reset();
	}

	public void reset()
	{
		this.startTime = 0;
		this.accumulated = 0;
		this.storedElapsed = 0;
		this.running = false;
	}

	public void start()
	{
		// Calling start again drops earlier time and restarts from zero.
		startTime = new Date().getTime();
		accumulated = 0;
		storedElapsed = 0;
		running = true;
	}

	public long getElapsed()
	{
		if (running)
		{
			long timeNow = new Date().getTime();
			long timeUpdated = timeNow - startTime;
			return accumulated + timeUpdated;
		}
		else
		{
			return storedElapsed;
		}
	}
}
