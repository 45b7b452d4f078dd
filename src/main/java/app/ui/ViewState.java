/*
 * Holds a rectangle in shorts plus flags, a count, an offset and an int array; neither constructor
 * assigns any field.
 */
package app.ui;

public
final class ViewState
{
	public short left;
	public short top;
	public short width;
	public short height;
	public short extent;
	public int flags;
	public int count;
	public int offset;
	public int[] items;

	private
	ViewState(byte marker)
	{
	}

	ViewState()
	{
		this((byte) 0);
	}
}
