// Stand-in for More Attributes' AttributeLoader: the loaded attribute definitions (the game fills the list).
package org.mantodea.more_attributes.datas;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AttributeLoader {
    public static List<AttributeData> Attributes = new CopyOnWriteArrayList<>();

    /** Game side: adds (or replaces) one attribute definition. */
    public static void add(String name, int baseLevel) {
        Attributes.removeIf(a -> a.name.equals(name));
        Attributes.add(new AttributeData(name, baseLevel));
    }
}
