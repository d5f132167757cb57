// Stand-in for the shader mod's StringPair, an environment define handed to IdMap.
package net.irisshaders.iris.helpers;

public class StringPair {
}
