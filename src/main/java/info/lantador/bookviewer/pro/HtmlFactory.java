/*
 * Makes XmlFactory's factoryMethod supply HtmlReader instances.
 */
package info.lantador.bookviewer.pro;

public class HtmlFactory extends XmlFactory
{
	@Override
	public XmlReader factoryMethod() { return new HtmlReader(); }
}
