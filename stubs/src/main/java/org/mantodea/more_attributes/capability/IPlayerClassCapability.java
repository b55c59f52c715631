// Stand-in for More Attributes' IPlayerClassCapability: a player's attribute levels.
package org.mantodea.more_attributes.capability;

import java.util.Map;

public interface IPlayerClassCapability {
    Map<String, Integer> getAttributes();

    int getLevel(String attribute);

    void setLevel(String attribute, int level);
}
