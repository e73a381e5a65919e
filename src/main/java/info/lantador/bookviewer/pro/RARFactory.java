/*
 * Creates a RARReader for the named archive file.
 */
package info.lantador.bookviewer.pro;

public class RARFactory extends ArcFactory {
	@Override
	public ArcReader factoryMethod(String arcFileName) {
		return new RARReader(arcFileName);
	}
}
