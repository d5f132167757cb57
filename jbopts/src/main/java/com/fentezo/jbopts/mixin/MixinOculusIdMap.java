/*
 * Extends Iris's block ID mapping by adding block IDs from the "biomesoplenty" and
 * "farmersdelight" namespaces to a shader pack's block.properties. After Iris loads
 * block.properties, the injected handler first checks five keys for known vanilla tokens, so only
 * a pack with that exact layout is changed. It then appends the fixed lists from the private list
 * methods to matching keys of the same Properties object. Because that object is changed in place,
 * Iris's caller sees the extra IDs without the return value being replaced. Tokens already present
 * are skipped, and keys the pack does not define are never created.
 */
package com.fentezo.jbopts.mixin;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import net.irisshaders.iris.helpers.StringPair;
import net.irisshaders.iris.shaderpack.option.ShaderPackOptions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * With remap = false, Mixin uses the target class and method names exactly as written instead of
 * translating them through mappings.
 */
@Mixin(targets = "net.irisshaders.iris.shaderpack.IdMap", remap = false)
public abstract class MixinOculusIdMap {
    /**
     * Lists the entries appended to block.10005. Tall plants carry ":half=lower" so only their
     * lower half lands here; the matching upper halves come from jbopts$bopUpperTallPlants. Each
     * call builds a new fixed-size list, which is only read.
     */
    private static List<String> jbopts$bopFoliage() {
        return Arrays.asList(
                "biomesoplenty:sprout",
                "biomesoplenty:dune_grass",
                "biomesoplenty:desert_grass",
                "biomesoplenty:dead_grass",
                "biomesoplenty:enderphyte",
                "biomesoplenty:null_plant",
                "biomesoplenty:origin_sapling",
                "biomesoplenty:flowering_oak_sapling",
                "biomesoplenty:cypress_sapling",
                "biomesoplenty:snowblossom_sapling",
                "biomesoplenty:rainbow_birch_sapling",
                "biomesoplenty:fir_sapling",
                "biomesoplenty:pine_sapling",
                "biomesoplenty:red_maple_sapling",
                "biomesoplenty:orange_maple_sapling",
                "biomesoplenty:yellow_maple_sapling",
                "biomesoplenty:redwood_sapling",
                "biomesoplenty:mahogany_sapling",
                "biomesoplenty:jacaranda_sapling",
                "biomesoplenty:palm_sapling",
                "biomesoplenty:willow_sapling",
                "biomesoplenty:dead_sapling",
                "biomesoplenty:magic_sapling",
                "biomesoplenty:umbran_sapling",
                "biomesoplenty:hellbark_sapling",
                "biomesoplenty:empyreal_sapling",
                "biomesoplenty:rose",
                "biomesoplenty:violet",
                "biomesoplenty:lavender",
                "biomesoplenty:white_lavender",
                "biomesoplenty:wildflower",
                "biomesoplenty:orange_cosmos",
                "biomesoplenty:pink_daffodil",
                "biomesoplenty:pink_hibiscus",
                "biomesoplenty:white_petals",
                "biomesoplenty:glowflower",
                "biomesoplenty:wilted_lily",
                "biomesoplenty:burning_blossom",
                "biomesoplenty:bush",
                "biomesoplenty:clover",
                "biomesoplenty:huge_clover_petal",
                "biomesoplenty:tundra_shrub",
                "biomesoplenty:hair",
                "biomesoplenty:endbloom",
                "biomesoplenty:tall_lavender:half=lower",
                "biomesoplenty:tall_white_lavender:half=lower",
                "biomesoplenty:blue_hydrangea:half=lower",
                "biomesoplenty:goldenrod:half=lower",
                "biomesoplenty:icy_iris:half=lower",
                "biomesoplenty:cattail:half=lower",
                "biomesoplenty:barley:half=lower",
                "biomesoplenty:reed:half=lower",
                "biomesoplenty:watergrass:half=lower",
                "biomesoplenty:sea_oats:half=lower",
                "biomesoplenty:eyebulb:half=lower",
                "biomesoplenty:bramble",
                "biomesoplenty:glowing_moss_carpet"
        );
    }

    /**
     * Lists the entries for block.10021, the key the detection expects to hold
     * "double_plant:half=upper". It pairs each ":half=upper" entry with a ":half=lower" entry in
     * jbopts$bopFoliage and adds a few other blocks.
     */
    private static List<String> jbopts$bopUpperTallPlants() {
        return Arrays.asList(
                "biomesoplenty:tall_lavender:half=upper",
                "biomesoplenty:tall_white_lavender:half=upper",
                "biomesoplenty:blue_hydrangea:half=upper",
                "biomesoplenty:goldenrod:half=upper",
                "biomesoplenty:icy_iris:half=upper",
                "biomesoplenty:cattail:half=upper",
                "biomesoplenty:barley:half=upper",
                "biomesoplenty:reed:half=upper",
                "biomesoplenty:watergrass:half=upper",
                "biomesoplenty:sea_oats:half=upper",
                "biomesoplenty:eyebulb:half=upper",
                "biomesoplenty:high_grass",
                "biomesoplenty:high_grass_plant",
                "biomesoplenty:lumaloop",
                "biomesoplenty:lumaloop_plant"
        );
    }

    /**
     * Lists the entries appended only to block.10009; none are added to block.10011.
     */
    private static List<String> jbopts$bopLeaves() {
        return Arrays.asList(
                "biomesoplenty:null_leaves",
                "biomesoplenty:origin_leaves",
                "biomesoplenty:flowering_oak_leaves",
                "biomesoplenty:cypress_leaves",
                "biomesoplenty:snowblossom_leaves",
                "biomesoplenty:rainbow_birch_leaves",
                "biomesoplenty:fir_leaves",
                "biomesoplenty:pine_leaves",
                "biomesoplenty:red_maple_leaves",
                "biomesoplenty:orange_maple_leaves",
                "biomesoplenty:yellow_maple_leaves",
                "biomesoplenty:redwood_leaves",
                "biomesoplenty:mahogany_leaves",
                "biomesoplenty:jacaranda_leaves",
                "biomesoplenty:palm_leaves",
                "biomesoplenty:willow_leaves",
                "biomesoplenty:dead_leaves",
                "biomesoplenty:magic_leaves",
                "biomesoplenty:umbran_leaves",
                "biomesoplenty:hellbark_leaves",
                "biomesoplenty:empyreal_leaves",
                "biomesoplenty:bramble_leaves"
        );
    }

    /**
     * Lists the entries appended to block.10017, the same key the detection checks for "reeds".
     */
    private static List<String> jbopts$bopVinesAndCobwebs() {
        return Arrays.asList(
                "biomesoplenty:willow_vine",
                "biomesoplenty:spanish_moss",
                "biomesoplenty:spanish_moss_plant",
                "biomesoplenty:glowworm_silk",
                "biomesoplenty:glowworm_silk_strand",
                "biomesoplenty:hanging_cobweb",
                "biomesoplenty:hanging_cobweb_strand",
                "biomesoplenty:flesh_tendons",
                "biomesoplenty:flesh_tendons_strand",
                "biomesoplenty:stringy_cobweb",
                "biomesoplenty:webbing"
        );
    }

    /**
     * Lists the entries for block.10489. That key is not among the five checked, so appendTokens
     * skips it when the pack lacks it.
     */
    private static List<String> jbopts$bopFloatingPlants() {
        return Arrays.asList(
                "biomesoplenty:huge_lily_pad",
                "biomesoplenty:waterlily"
        );
    }

    /**
     * Lists the entries for block.10733. Like block.10489, this key is only extended if the pack
     * already defines it.
     */
    private static List<String> jbopts$bopPottedPlants() {
        return Arrays.asList(
                "biomesoplenty:potted_burning_blossom",
                "biomesoplenty:potted_cypress_sapling",
                "biomesoplenty:potted_dead_sapling",
                "biomesoplenty:potted_empyreal_sapling",
                "biomesoplenty:potted_endbloom",
                "biomesoplenty:potted_fir_sapling",
                "biomesoplenty:potted_flowering_oak_sapling",
                "biomesoplenty:potted_glowflower",
                "biomesoplenty:potted_glowshroom",
                "biomesoplenty:potted_hellbark_sapling",
                "biomesoplenty:potted_jacaranda_sapling",
                "biomesoplenty:potted_lavender",
                "biomesoplenty:potted_magic_sapling",
                "biomesoplenty:potted_mahogany_sapling",
                "biomesoplenty:potted_orange_cosmos",
                "biomesoplenty:potted_orange_maple_sapling",
                "biomesoplenty:potted_origin_sapling",
                "biomesoplenty:potted_palm_sapling",
                "biomesoplenty:potted_pine_sapling",
                "biomesoplenty:potted_pink_daffodil",
                "biomesoplenty:potted_pink_hibiscus",
                "biomesoplenty:potted_rainbow_birch_sapling",
                "biomesoplenty:potted_red_maple_sapling",
                "biomesoplenty:potted_redwood_sapling",
                "biomesoplenty:potted_rose",
                "biomesoplenty:potted_snowblossom_sapling",
                "biomesoplenty:potted_sprout",
                "biomesoplenty:potted_tiny_cactus",
                "biomesoplenty:potted_toadstool",
                "biomesoplenty:potted_umbran_sapling",
                "biomesoplenty:potted_violet",
                "biomesoplenty:potted_white_lavender",
                "biomesoplenty:potted_willow_sapling",
                "biomesoplenty:potted_wilted_lily",
                "biomesoplenty:potted_yellow_maple_sapling"
        );
    }

    /**
     * Lists the entries for block.10005. They are appended after the jbopts$bopFoliage entries,
     * and wild_rice has its lower half here and its upper half in
     * jbopts$farmersDelightUpperTallPlants.
     */
    private static List<String> jbopts$farmersDelightFoliage() {
        return Arrays.asList(
                "farmersdelight:sandy_shrub",
                "farmersdelight:wild_cabbages",
                "farmersdelight:wild_onions",
                "farmersdelight:wild_tomatoes",
                "farmersdelight:wild_carrots",
                "farmersdelight:wild_potatoes",
                "farmersdelight:wild_beetroots",
                "farmersdelight:wild_rice:half=lower",
                "farmersdelight:cabbages",
                "farmersdelight:onions",
                "farmersdelight:budding_tomatoes",
                "farmersdelight:tomatoes",
                "farmersdelight:rice",
                "farmersdelight:rice_panicles"
        );
    }

    /**
     * Lists the single upper-half entry for block.10021, the partner of
     * "farmersdelight:wild_rice:half=lower".
     */
    private static List<String> jbopts$farmersDelightUpperTallPlants() {
        return Arrays.asList(
                "farmersdelight:wild_rice:half=upper"
        );
    }

    /**
     * Lists the single entry appended to block.10017, after the jbopts$bopVinesAndCobwebs entries.
     */
    private static List<String> jbopts$farmersDelightHangingPlants() {
        return Arrays.asList(
                "farmersdelight:tomatoes_on_rope"
        );
    }

    /**
     * The handler runs at the return of loadProperties and reads the built result through cir. It
     * is static and takes the target's parameters, followed by the callback info.
     */
    @Inject(
            method = "loadProperties",
            at = @At("RETURN"),
            remap = false
    )
    private static void jbopts$patchComplementaryMappings(Path shaderPath, String property, ShaderPackOptions shaderPackOptions, Iterable<StringPair> environmentDefines, CallbackInfoReturnable<Optional<Properties>> cir) {
        // loadProperties serves more than one property file, and only block.properties is patched.
        if (!"block.properties".equals(property)) {
            return;
        }

        Optional<Properties> maybe = cir.getReturnValue();
        // An empty Optional means there is nothing to patch.
        if (maybe == null || maybe.isEmpty()) {
            return;
        }

        // This is the same object wrapped in cir's return value, so the changes below reach the
        // caller without calling setReturnValue.
        Properties props = maybe.get();
        // A missing key defaults to "", so the contains check below fails rather than throwing.
        String leavesBlockIds = props.getProperty("block.10009", "");
        String waterloggedLeavesBlockIds = props.getProperty("block.10011", "");
        String plantsBlockIds = props.getProperty("block.10005", "");
        String upperTallPlantsBlockIds = props.getProperty("block.10021", "");
        String unknownVegetationBlockIds = props.getProperty("block.10017", "");

        // All five checks must pass, so one missing token leaves the whole file untouched.
        // contains matches substrings, so "oak_sapling" also matches inside a longer token that
        // includes it.
        boolean looksLikeComplementaryVanillaMap =
                leavesBlockIds.contains("oak_leaves:waterlogged=false") &&
                        waterloggedLeavesBlockIds.contains("oak_leaves:waterlogged=true") &&
                        plantsBlockIds.contains("oak_sapling") &&
                        upperTallPlantsBlockIds.contains("double_plant:half=upper") &&
                        unknownVegetationBlockIds.contains("reeds");

        if (!looksLikeComplementaryVanillaMap) {
            return;
        }

        // The calls for each key run in order, so new tokens appear in list order. For example,
        // block.10005 gets every jbopts$bopFoliage entry and then the farmersdelight entries, such
        // as "... biomesoplenty:glowing_moss_carpet farmersdelight:sandy_shrub ...".
        appendTokens(props, "block.10005", jbopts$bopFoliage());
        appendTokens(props, "block.10021", jbopts$bopUpperTallPlants());
        appendTokens(props, "block.10009", jbopts$bopLeaves());
        appendTokens(props, "block.10017", jbopts$bopVinesAndCobwebs());
        appendTokens(props, "block.10489", jbopts$bopFloatingPlants());
        appendTokens(props, "block.10733", jbopts$bopPottedPlants());

        appendTokens(props, "block.10005", jbopts$farmersDelightFoliage());
        appendTokens(props, "block.10021", jbopts$farmersDelightUpperTallPlants());
        appendTokens(props, "block.10017", jbopts$farmersDelightHangingPlants());
    }

    /**
     * A key that is absent from the file is left absent. The lists are only added to keys the pack
     * already defines.
     */
    private static void appendTokens(Properties props, String key, List<String> tokensToAdd) {
        String value = props.getProperty(key);
        if (value == null) {
            return;
        }

        appendToExistingValue(props, key, value, tokensToAdd);
    }

    /**
     * The value is split on whitespace into a set, and a token is appended only if add() reports
     * it is new. This drops tokens already in the value and repeats within tokensToAdd. Example:
     * value "  a b " trims to "a b", and tokens [b, c, c] give "a b c". The original spacing
     * between existing tokens is kept, because the builder starts from the trimmed text rather
     * than a rejoined set.
     */
    private static void appendToExistingValue(Properties props, String key, String value, List<String> tokensToAdd) {
        String trimmed = value.trim();
        // An empty value maps to an empty set, because "".split would give one empty token that
        // would then count as present.
        Set<String> existingTokens = new HashSet<>(trimmed.isEmpty() ? List.of() : Arrays.asList(trimmed.split("\\s+")));
        StringBuilder builder = new StringBuilder(trimmed);
        for (String token : tokensToAdd) {
            if (!existingTokens.add(token)) {
                continue;
            }
            // The builder is empty only if the trimmed value was empty. Then the first token is
            // written without a leading space: value "" with tokens [x, y] gives "x y".
            if (!builder.isEmpty()) {
                builder.append(' ');
            }
            builder.append(token);
        }
        // The key is always rewritten, even when nothing was added, in which case it is set to the
        // trimmed value.
        props.setProperty(key, builder.toString());
    }
}
