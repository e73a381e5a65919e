/*
 * Book menu entry holding a nesting level, id, title, action code and resource id, all public
 * mutable fields set by the constructor.
 */
package info.lantador.bookviewer.pro;

/**
 * 
 * 書籍メニューの項目
 * 
 *
 */
public class BookMenuItem {
    public BookMenuItem(int _level, String _id, String _title, int _action, int _resId) {
    	level = _level;
    	id = _id;
    	title = _title;
    	action = _action;
    	resId = _resId;
	}
    public String title;
    public String id;
    public int level;
    public int action;
    public int resId;
}
