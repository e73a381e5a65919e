/*
 * Fixed ring of 128 reusable position records; once it is full, push wraps the write index to 0
 * and overwrites the oldest slot.
 */
package info.lantador.bookviewer.pro;

public class XYStack {
	private final static int MAXSTACK = 128;
	private int nexti = 0;

	xyInfo xyArray[];

	public XYStack() {
		xyArray = new xyInfo[MAXSTACK];
		for (int i = 0; i < MAXSTACK; i++) {
			xyArray[i] = new xyInfo();
		}
		nexti = 0;
	}

	public void push(int pos, float x, float y) {
		xyArray[nexti].pos = pos;
		xyArray[nexti].x = x;
		xyArray[nexti].y = y;
		nexti++;
		if (nexti >= MAXSTACK)
			nexti = 0;
	}

	/**
	 * Moves nexti back index-1 slots, wrapping around, and returns that slot; with nexti 5, pop(3)
	 * leaves nexti at 3.
	 */
	public xyInfo pop(int index) {
		if (index > MAXSTACK)
			return(null);
		
		while(--index> 0) {
			nexti--;
			if (nexti < 0)
				nexti = MAXSTACK - 1;
		}

		return xyArray[nexti];
	}

	public class xyInfo {
		int pos;
		float x, y;
	}

}
