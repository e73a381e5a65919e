/*
 * Flattens a tree of TreeEntry nodes into the row positions that a BaseAdapter exposes. The
 * adapter lazily creates a hidden root with depth -1 that starts expanded. Top-level nodes become
 * its children at depth 0, and every child node starts collapsed. getCount sums the rows visible
 * under expanded nodes. getItem walks the tree depth-first to find the node at a given row. expand
 * and collapse change visibility and call notifyDataSetChanged so the list redraws.
 */
package info.lantador.bookviewer.pro;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * TreeViewを生成するアダプター
 * BaseAdapterを拡張してツリー構造を実装する
 */
public abstract class BaseTreeAdapter extends BaseAdapter {

	/**
	 * ツリー構造のデータ
	 */
	TreeEntry rootEntry = null;

	/**
	 * TreeViewノードを追加する
	 * 
	 * @param data
	 */
	public TreeEntry add(Object data) {
		if (rootEntry == null) {
			rootEntry = new TreeEntry();
		}
		return rootEntry.add(data);
	}

	/**
	 * ListViewの全ての項目数
	 */
	@Override
	public int getCount() {
		return (rootEntry == null) ? 0 : rootEntry.getCount();
	}

	/**
	 * 指定位置のアイテム
	 */
	@Override
	public Object getItem(int pos) {
		// Position 0 of the tree walk is the hidden root itself, so adding 1 makes list row 0 the
		// first top-level node.
		return (rootEntry == null) ? null : rootEntry.getItem(pos + 1);
	}

	/**
	 * 指定位置のアイテムＩＤ
	 */
	@Override
	public long getItemId(int pos) {
		return 0;
	}

	/**
	 * ツリーのノード構造を保持するクラス
	 */
	public class TreeEntry {
		private List<TreeEntry> treeEntries = null;

		/**
		 * Stays -1 only for the root. Each added child gets its parent's depth plus 1, so
		 * top-level nodes get 0.
		 */
		private int depth = -1;

		private Object data = null;

		private boolean isExpanded = true;

		private TreeEntry() {

		}

		private TreeEntry(TreeEntry parent, Object data) {
			// 子ノードは折りたたんだ状態で作成する
			isExpanded = false;
			if (parent != null)
				depth = parent.depth + 1;
			this.data = data;
		}

		public TreeEntry add(Object object) {
			if (treeEntries == null) {
				treeEntries = new ArrayList<TreeEntry>();
			}
			final TreeEntry treeEntry = new TreeEntry(this, object);
			treeEntries.add(treeEntry);
			return treeEntry;
		}

		public int getCount() {
			// A collapsed or childless node adds no rows, though it still occupies its own row in
			// its parent's count.
			if (treeEntries == null || !isExpanded) {
				return 0;
			}
			int count = treeEntries.size();
			for (TreeEntry child : treeEntries) {
				count += child.getCount();
			}
			return count;
		}

		public TreeEntry getItem(int pos) {
			if (pos == 0)
				return this;
			if (treeEntries == null || !isExpanded) {
				return null;
			}
			// Each child takes one row for itself (pos--) and then count rows for its visible
			// descendants. Example: the root has A (expanded, with children a1 and a2) and B, and
			// the list asks for row 2, so the root receives pos 3. For A, pos becomes 2 and count
			// is 2; since 2 >= 2, the walk descends into A.getItem(2), which skips a1 and returns
			// a2.
			for (int i = 0; i < treeEntries.size() && pos >= 0; i++) {
				final TreeEntry entry = treeEntries.get(i);
				pos--;
				int count = entry.getCount();
				if (count >= pos) {
					return entry.getItem(pos);
				}
				pos -= count;
			}
			return null;
		}

		public void expand() {
			// A leaf is never marked expanded, which keeps isExpanded meaningful only for nodes
			// that have children.
			if (!hasChild())
				return;
			if (isExpanded)
				return;
			isExpanded = true;
			BaseTreeAdapter.this.notifyDataSetChanged();
		}

		public void collapse() {
			if (!isExpanded)
				return;
			isExpanded = false;
			BaseTreeAdapter.this.notifyDataSetChanged();
		}

		public boolean isExpanded() {
			return isExpanded;
		}

		public int getDepth() {
			return depth;
		}

		public Object getData() {
			return data;
		}

		public boolean hasChild() {
			return treeEntries != null && !treeEntries.isEmpty();
		}
	}
}
