// Stand-in for the shader mod's ShaderPackOptions, the pack's option values handed to IdMap.
package net.irisshaders.iris.shaderpack.option;

public class ShaderPackOptions {
}
