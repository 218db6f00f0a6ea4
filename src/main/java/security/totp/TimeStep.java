/*
 * Turns a non-negative time into a count of whole steps since startTime, rounding down.
 */
package security.totp;

public class TimeStep
{
	private final long stepSize;
	private final long startTime;

	public TimeStep(long stepSize)
	{
		this(stepSize, 0);
	}

	private static void checkNonNegative(long time)
	{
		if (time < 0)
		{
			throw new IllegalArgumentException("Negative time: " + time);
		}
	}

	public long toCounter(long time)
	{
		checkNonNegative(time);
		long offset = time - startTime;
		if (offset >= 0)
		{
			return offset / stepSize;
		}
		else
		{
			// Times before startTime round toward negative infinity: with step 30, an offset of -1
			// gives (-1-30+1)/30 = -1 rather than 0.
			return (offset - stepSize + 1) / stepSize;
		}
	}

	public TimeStep(long stepSize, long startTime)
	{
		if (stepSize < 1)
			throw new IllegalArgumentException("Time step must be positive: " + stepSize);
		checkNonNegative(startTime);
		this.stepSize = stepSize;
		this.startTime = startTime;
	}
}
