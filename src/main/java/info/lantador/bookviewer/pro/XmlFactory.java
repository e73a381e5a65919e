/*
 * Factory-method base: create() returns whatever XmlReader the subclass's factoryMethod builds.
 */
package info.lantador.bookviewer.pro;

public abstract class XmlFactory {
	public final XmlReader create() {
		return factoryMethod();
	}

	public abstract XmlReader factoryMethod();
}
