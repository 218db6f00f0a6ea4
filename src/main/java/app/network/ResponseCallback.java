/*
 * Runnable passing the string stored by setData to abstract run(String), so call setData before
 * run.
 */
package app.network;

public abstract class ResponseCallback implements Runnable
{
	String data;
	
	@Override
	public void run()
	{
		run(data);
	}

	protected abstract void run(String data);
	
	public void setData(String data)
	{
		this.data = data;
	}
}
