package host;

import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Host part, not app code: Android's SAXParserFactory.newInstance() gives parsers that report
 * namespaces (a local name without its prefix) unless told otherwise, while the JDK's do not. The
 * app's SAX handlers read local names, so surefire names this factory (pom.xml) to give the JVM
 * Android's default; the parsing itself is the JDK's.
 */
public class AndroidSaxParserFactory extends SAXParserFactory {
    /**
     * Features are only recorded here, then set again on each new JDK factory.
     */
    private final Map<String, Boolean> features = new HashMap<>();

    public AndroidSaxParserFactory() {
        setNamespaceAware(true);
    }

    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        // newDefaultInstance takes the JDK's built-in factory. newInstance would follow the system
        // property to this class again.
        SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
        factory.setNamespaceAware(isNamespaceAware());
        factory.setValidating(isValidating());
        for (Map.Entry<String, Boolean> feature : features.entrySet()) {
            // Because setFeature only records, an unknown feature fails here rather than when it
            // is set.
            factory.setFeature(feature.getKey(), feature.getValue());
        }
        return factory.newSAXParser();
    }

    @Override
    public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        features.put(name, value);
    }

    @Override
    public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        // A feature that was never set reads as false.
        return Boolean.TRUE.equals(features.get(name));
    }
}
