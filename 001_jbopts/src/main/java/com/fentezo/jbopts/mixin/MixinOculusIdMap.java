/*
 * Extends a shader pack's block id mapping so that names in the biomesoplenty namespace share ids
 * with matching vanilla foliage, leaves, vines, floating plants and potted plants. A Mixin hooks
 * the return of Iris's IdMap.loadProperties and reads the Properties it built for
 * block.properties. It checks five keys for expected vanilla tokens, then passes six static name
 * lists to appendTokens. appendTokens skips keys the pack lacks and hands the rest to
 * appendToExistingValue. That method merges tokens without duplicates and writes them back into
 * the same Properties object that loadProperties returns, so its caller receives the patched
 * mapping.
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
 * The target is named by a string and remapping is off, so the class, method and parameter types
 * must match the Iris code exactly as written.
 */
@Mixin(targets = "net.irisshaders.iris.shaderpack.IdMap", remap = false)
public abstract class MixinOculusIdMap {
    /**
     * Names joined to block.10005, the key the guard requires to hold oak_sapling. Tall two-block
     * plants appear here only as their half=lower state, and their upper halves go to block.10021.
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
     * Upper halves of the tall plants listed for block.10005, plus the high_grass and lumaloop
     * pairs. All are joined to block.10021, beside the double_plant:half=upper token the guard
     * requires.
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
     * Names carry no waterlogged suffix and are joined only to block.10009, so nothing is added to
     * the waterlogged leaves key block.10011.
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
     * Joined to block.10017, the key whose value must contain reeds before any patching happens.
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
     * Joined to block.10489, a key the guard never checks, so these names are added only when the
     * pack already defines it.
     */
    private static List<String> jbopts$bopFloatingPlants() {
        return Arrays.asList(
                "biomesoplenty:huge_lily_pad",
                "biomesoplenty:waterlily"
        );
    }

    /**
     * Joined to block.10733, which is also unchecked and is skipped when absent. Each call builds
     * a fresh fixed-size list that appendToExistingValue only reads.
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
     * Runs after loadProperties has built its result, for every file it loads. The handler is
     * static to match the static target, and cir exposes the returned Optional.
     */
    @Inject(method = "loadProperties", at = @At("RETURN"), remap = false)
    private static void jbopts$patchComplementaryMappings(Path shaderPath, String fileName, ShaderPackOptions shaderPackOptions, Iterable<StringPair> environmentDefines, CallbackInfoReturnable<Optional<Properties>> cir) {
        // Other files loaded through the same method pass through untouched.
        if (!"block.properties".equals(fileName)) {
            return;
        }

        Optional<Properties> maybeProperties = cir.getReturnValue();
        // Covers both a null return and an empty Optional, which leave nothing to patch.
        if (maybeProperties == null || maybeProperties.isEmpty()) {
            return;
        }

        Properties properties = maybeProperties.get();
        // The empty default makes a missing key fail the contains checks below instead of causing
        // a null dereference.
        String leaves = properties.getProperty("block.10009", "");
        String waterloggedLeaves = properties.getProperty("block.10011", "");
        String saplings = properties.getProperty("block.10005", "");
        String upperTallPlants = properties.getProperty("block.10021", "");
        String reeds = properties.getProperty("block.10017", "");

        // Only patch packs whose block id layout matches the expected mapping
        if (!leaves.contains("oak_leaves:waterlogged=false")
                || !waterloggedLeaves.contains("oak_leaves:waterlogged=true")
                || !saplings.contains("oak_sapling")
                || !upperTallPlants.contains("double_plant:half=upper")
                || !reeds.contains("reeds")) {
            // These are substring tests, so "oak_sapling" is also satisfied by "dark_oak_sapling".
            // If, for example, block.10017 lacks "reeds", the method returns here and no key
            // changes, not even keys that did match.
            return;
        }

        // The leaves list joins block.10009, whose value must hold non-waterlogged oak leaves. The
        // sapling and flower list joins block.10005, which holds oak_sapling. Keys 10489 and 10733
        // are not checked above; if they are absent, appendTokens leaves them out.
        appendTokens(properties, "block.10005", jbopts$bopFoliage());
        // Each call touches a different key, so the order of these calls does not change the
        // result.
        appendTokens(properties, "block.10021", jbopts$bopUpperTallPlants());
        appendTokens(properties, "block.10009", jbopts$bopLeaves());
        appendTokens(properties, "block.10017", jbopts$bopVinesAndCobwebs());
        appendTokens(properties, "block.10489", jbopts$bopFloatingPlants());
        appendTokens(properties, "block.10733", jbopts$bopPottedPlants());
    }

    /**
     * Only keys the pack already defines are extended, and a null lookup returns before any new
     * key can be created.
     */
    private static void appendTokens(Properties properties, String key, List<String> tokens) {
        String existingValue = properties.getProperty(key);
        if (existingValue == null) {
            return;
        }

        appendToExistingValue(properties, key, existingValue, tokens);
    }

    private static void appendToExistingValue(Properties properties, String key, String existingValue, List<String> additions) {

        // A blank value yields an empty set, since splitting an empty string would produce a
        // single "" token. Splitting on runs of whitespace turns "a  b" into {a, b}.
        Set<String> presentTokens = new HashSet<>(Arrays.asList(existingValue.trim().isEmpty() ? new String[0] : existingValue.trim().split("\\s+")));
        // Only the ends are trimmed, and the inner spacing and any repeated tokens already in the
        // value are kept. For example, " a b  a " becomes "a b  a".
        StringBuilder updatedValue = new StringBuilder(existingValue.trim());

        for (String token : additions) {
            // Set.add returns false for a token that is already in the value or was added earlier
            // in this loop. With the value "a b" and additions [b, c, c], only one c is appended,
            // giving "a b c".
            if (presentTokens.add(token)) {
                // This skips the separator when the value started blank, so the result has no
                // leading space.
                if (updatedValue.length() > 0) {
                    updatedValue.append(' ');
                }
                updatedValue.append(token);
            }
        }

        // The value is written back even when nothing was added, so it is replaced by its trimmed
        // form.
        properties.setProperty(key, updatedValue.toString());
    }
}
