/*
 * Immutable bookmark record holding a title, start and end offsets, nesting level, document
 * number, id, color code and memo value.
 */
package info.lantador.bookviewer.pro;

public class BookMark {
	public BookMark(String _title, int _offset, int _level, int _docNum, String _id, int _endoffset, int _color, int _memo) {
		title = _title;
		offset = _offset;
		level = _level;
		docNum = _docNum;
		id = _id;
		endoffset = _endoffset;
		color = _color;
		memo = _memo;
	}
	public final String title;
	public final int offset,level,docNum;
	public final String id;
	public final int endoffset,color,memo;
}
