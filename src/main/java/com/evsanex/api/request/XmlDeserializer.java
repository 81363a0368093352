package com.evsanex.api.request;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.xml.XppDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.StringReader;
import java.util.Collection;

/**
 * Reads a server answer with XStream and the annotations of the response class. The root element,
 * whatever its name, is read as the response class, so one answer can be read as two classes
 * (BaseRequest reads every revised answer as CachedResponse too). Unknown elements are skipped.
 */
public class XmlDeserializer<T> implements Deserializer<T> {

    private final Class<T> type;

    private final XppDriver driver = new XppDriver();

    private final XStream xStream = new XStream(new PureJavaReflectionProvider(), driver);

    public XmlDeserializer(Class<T> type) {
        this.type = type;
        xStream.addPermission(NoTypePermission.NONE);
        xStream.addPermission(NullPermission.NULL);
        xStream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xStream.allowTypeHierarchy(Collection.class);
        xStream.allowTypesByWildcard(new String[] {
                "com.evsanex.**"
        });
        xStream.processAnnotations(type);
        xStream.ignoreUnknownElements();
    }

    @Override
    public T deserialize(String data) {
        HierarchicalStreamReader reader = driver.createReader(new StringReader(data));
        xStream.alias(reader.getNodeName(), type);
        return type.cast(xStream.unmarshal(reader));
    }
}
