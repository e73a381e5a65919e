/*
 * Supplies a ZipReader for the named archive through ArcFactory's factory method.
 */
package info.lantador.bookviewer.pro;

public class ZipFactory extends ArcFactory {
    @Override
    public ArcReader factoryMethod(String zipFileName) {
        return new ZipReader(zipFileName);
    }
}
