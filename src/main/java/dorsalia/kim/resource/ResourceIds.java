/*
 * Holds two public constant int arrays, styleIds and attrIds, whose values are fixed when the
 * class loads.
 */
package dorsalia.kim.resource;

public final class ResourceIds {

    public static final int[] styleIds = {16842994, 2130903159, 2130903160, 2130903594, 2130903595, 2130903667, 2130903792,
            2130903794};

    public static final int[] attrIds = {2130903234, 2130903473, 2130903820};
}
