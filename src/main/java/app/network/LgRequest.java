/*
 * Pairs a name with a parameter map, which is stored without copying.
 */
package app.network;

import java.util.Map;

public class LgRequest
{
	public String name;
	public Map<String, String> params;

	public LgRequest(String name, Map<String, String> params)
	{
		this.name = name;
		this.params = params;
	}
}
