/*
 * Forge mod entry point registered by its id; it declares no members.
 */
package com.fentezo.jbopts;

import net.minecraftforge.fml.common.Mod;

@Mod("jurassic_bop_tree_shader_support")
public final class JurassicBOPTreeShaderSupport {

}
