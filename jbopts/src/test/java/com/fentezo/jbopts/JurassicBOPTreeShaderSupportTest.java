/*
 * Runs the mod's block.properties rewriting end to end through the host in the stubs. Mixin starts
 * once, and then each test writes a pack file into a fresh temporary folder and reads it back
 * through loadPack, where the woven IdMap loads it. LAYOUT is the base pack. The tests check four
 * things: added token lists follow each key's own tokens with no duplicates, item.properties and
 * packs with one of the first five LAYOUT values changed stay as loaded, absent keys are not
 * created, and the mod class is built from its id.
 */
package com.fentezo.jbopts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import host.Launcher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Goes through the stand-in host's steps, so the mixin is woven as in the game. */
class JurassicBOPTreeShaderSupportTest {
    /**
     * The first five values act as markers: changing any one of them leaves the whole file
     * untouched. The escaped leading space and the trailing spaces of the first value survive
     * Properties loading. The expected table shows they are trimmed while the inner double space
     * is kept.
     */
    private static final String[][] LAYOUT = {
            {"block.10005", "\\ oak_sapling  biomesoplenty:rose fern  "},
            {"block.10009", "oak_leaves:waterlogged=false"},
            {"block.10011", "oak_leaves:waterlogged=true"},
            {"block.10017", "reeds"},
            {"block.10021", "double_plant:half=upper"},
            {"block.10489", "lily_pad"},
            {"block.10733", "potted_fern"},
    };

    /**
     * JUnit gives each test a new empty folder, so a file written by one test never reaches
     * another.
     */
    @TempDir
    Path shaders;

    /**
     * loadPack goes through the class loader that startMixin builds, so Mixin must start before
     * any test runs.
     */
    @BeforeAll
    static void startHost() throws Exception {
        Launcher.startMixin();
    }

    private static String pack(String[][] entries) {
        StringBuilder text = new StringBuilder();
        for (String[] entry : entries) {
            text.append(entry[0]).append('=').append(entry[1]).append('\n');
        }
        return text.toString();
    }

    private static Properties read(String text) throws Exception {
        Properties properties = new Properties();
        properties.load(new StringReader(text));
        return properties;
    }

    private Map<String, Properties> load(String file, String text) throws Exception {
        Files.writeString(shaders.resolve(file), text);
        return Launcher.loadPack(shaders);
    }

    @Test
    void loadingTheModsConstructsTheModClassOfItsId() throws Exception {
        assertEquals(JurassicBOPTreeShaderSupport.class, Launcher.loadMods().get("jurassic_bop_tree_shader_support").getClass());
    }

    @Test
    void packOfTheExpectedLayoutGetsEachListOnceAfterItsOwnTokens() throws Exception {
        Properties block = load("block.properties", pack(LAYOUT)).get("block.properties");
        // key, the pack's own tokens, the first token added, the join of the two lists, the last token
        String[][] expected = {
                {"block.10005", "oak_sapling  biomesoplenty:rose fern", "biomesoplenty:sprout", "biomesoplenty:glowing_moss_carpet farmersdelight:sandy_shrub", "farmersdelight:rice_panicles"},
                {"block.10021", "double_plant:half=upper", "biomesoplenty:tall_lavender:half=upper", "biomesoplenty:lumaloop_plant farmersdelight:wild_rice:half=upper", "farmersdelight:wild_rice:half=upper"},
                {"block.10009", "oak_leaves:waterlogged=false", "biomesoplenty:null_leaves", "", "biomesoplenty:bramble_leaves"},
                {"block.10017", "reeds", "biomesoplenty:willow_vine", "biomesoplenty:webbing farmersdelight:tomatoes_on_rope", "farmersdelight:tomatoes_on_rope"},
                {"block.10489", "lily_pad", "biomesoplenty:huge_lily_pad", "", "biomesoplenty:waterlily"},
                {"block.10733", "potted_fern", "biomesoplenty:potted_burning_blossom", "", "biomesoplenty:potted_yellow_maple_sapling"},
        };
        for (String[] key : expected) {
            String value = block.getProperty(key[0]);
            // For block.10005 the value must begin "oak_sapling  biomesoplenty:rose fern
            // biomesoplenty:sprout ": the pack's trimmed tokens, one space, then the first added
            // token.
            assertTrue(value.startsWith(key[1] + " " + key[2] + " "), value);
            assertTrue(value.contains(key[3]) && value.endsWith(" " + key[4]), value);
            String[] tokens = value.split("\\s+");
            // Counting distinct tokens catches a list appended twice, or an added token that the
            // pack already had.
            assertEquals(tokens.length, Arrays.stream(tokens).distinct().count(), value);
            // Rows whose join is empty must get no farmersdelight token at all, and the other rows
            // must get some.
            assertEquals(key[3].isEmpty(), !value.contains("farmersdelight:"), value);
        }
        assertEquals("oak_leaves:waterlogged=true", block.getProperty("block.10011"));
    }

    @Test
    void otherFilesAndPacksMissingAMarkerStayAsLoaded() throws Exception {
        String text = pack(LAYOUT);
        assertEquals(read(text), load("item.properties", text).get("item.properties"));
        for (int marker = 0; marker < 5; marker++) {
            // Copies each row, so setting a marker to stone never changes LAYOUT for the next
            // iteration or test.
            String[][] layout = Arrays.stream(LAYOUT).map(String[]::clone).toArray(String[][]::new);
            layout[marker][1] = "stone";
            String other = pack(layout);
            assertEquals(read(other), load("block.properties", other).get("block.properties"), layout[marker][0]);
        }
    }

    @Test
    void missingKeysAreNotCreatedAndEmptyKeysGetTokensWithoutALeadingSpace() throws Exception {
        // Keeps rows 0 to 5 and then replaces row 5, so block.10489 disappears and block.10733 has
        // an empty value.
        String[][] layout = Arrays.copyOf(LAYOUT, 6);
        layout[5] = new String[] {"block.10733", ""};
        Properties block = load("block.properties", pack(layout)).get("block.properties");
        assertFalse(block.containsKey("block.10489"));
        // An empty value gets the first token directly, with no space in front of it.
        assertTrue(block.getProperty("block.10733").startsWith("biomesoplenty:potted_burning_blossom "));
    }

    @Test
    void packWithoutBlockPropertiesLoadsAsEmpty() throws Exception {
        // Nothing is written to this test's folder, so there is no block.properties to load.
        assertTrue(Launcher.loadPack(shaders).get("block.properties").isEmpty());
    }
}
