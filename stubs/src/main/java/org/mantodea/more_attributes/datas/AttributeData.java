// Stand-in for More Attributes' attribute definition: a name and the level a player starts at.
package org.mantodea.more_attributes.datas;

public class AttributeData {
    public String name;
    public int baseLevel;

    public AttributeData(String name, int baseLevel) {
        this.name = name;
        this.baseLevel = baseLevel;
    }
}
