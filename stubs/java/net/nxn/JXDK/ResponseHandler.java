// Stand-in for the asset database SDK's ResponseHandler: receives a command's responses (the stand-in sends none).
package net.nxn.JXDK;

public class ResponseHandler
{
	public static final ResponseHandler NULL_RESPONSE_HANDLER = new ResponseHandler();
}
