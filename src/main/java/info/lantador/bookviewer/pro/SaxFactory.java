/*
 * Returns a new SaxReader each time an XmlReader is requested.
 */
package info.lantador.bookviewer.pro;

public class SaxFactory extends XmlFactory{
	
	@Override
	public XmlReader factoryMethod() {
		return new SaxReader();
	}
	
}
