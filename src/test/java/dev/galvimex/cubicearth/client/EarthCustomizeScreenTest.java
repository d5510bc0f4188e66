/*
 * Opens the Customize screen of each world preset over a fresh CreateWorldScreen, then searches
 * for a place, edits fields and presses Done or Cancel as a player would. Done must store the new
 * default world in EarthConfig and swap the overworld generator in the world creation settings,
 * carrying over every value the player did not touch. Cancel must leave the settings object in
 * place unchanged. Because Done writes to the shared config, the default world read at
 * construction is written back after each test.
 */
package dev.galvimex.cubicearth.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.cubicearth.TestGame;
import dev.galvimex.cubicearth.config.EarthConfig;
import dev.galvimex.cubicearth.core.EarthSettings;
import dev.galvimex.cubicearth.worldgen.CubeEarthGenerator;
import dev.galvimex.cubicearth.worldgen.EarthChunkGenerator;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.PresetEditor;
import net.minecraft.client.gui.screens.worldselection.WorldCreationContext;
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.WorldDimensions;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The Customize screens of the Earth and cube planet presets, driven as a player clicks and types. */
class EarthCustomizeScreenTest {

    /**
     * Captured when JUnit creates the test instance, before any screen writes its choices into the
     * config.
     */
    private final EarthSettings saved = EarthConfig.get().defaultWorld();
    /**
     * The creation screen behind the editor opened last, read after Done or Cancel to see which
     * settings it now holds.
     */
    private CreateWorldScreen creation;

    @AfterEach
    void restoreConfig() {
        EarthConfig.saveDefaultWorld(saved);
    }

    /** The editor's screen over a world creation screen whose overworld is {@code overworld}, laid out at 1000 x 600. */
    private Screen open(PresetEditor editor, ChunkGenerator overworld) {
        // The overworld is the only dimension, so selectedDimensions().overworld() later returns
        // whatever generator the editor installed.
        WorldDimensions dimensions = new WorldDimensions(Map.of(ResourceLocation.withDefaultNamespace("overworld"), overworld));
        creation = new CreateWorldScreen(new WorldCreationUiState(
                new WorldCreationContext(new RegistryAccess.Frozen(), dimensions), List.of()));
        // The editor gets the creation screen and its current context, the pair it works on when
        // Done replaces the generator.
        Screen screen = editor.createEditScreen(creation, creation.getUiState().getSettings());
        // Initialising at a fixed size lays out the widgets, so the click positions computed below
        // land on them.
        screen.init(Minecraft.getInstance(), 1000, 600);
        return screen;
    }

    private static <T> List<T> widgets(Screen screen, Class<T> type) {
        return screen.children().stream().filter(type::isInstance).map(type::cast).toList();
    }

    /**
     * Matches by reference, since the Done and Cancel buttons carry the shared CommonComponents
     * message objects.
     */
    private static Button button(Screen screen, net.minecraft.network.chat.Component message) {
        return widgets(screen, Button.class).stream().filter(button -> button.getMessage() == message).findFirst().orElseThrow();
    }

    /**
     * Left-clicks at the given fraction of the widget's width, one pixel below its top edge. A
     * share of 0.0 hits the left end of a slider.
     */
    private static void click(Screen screen, AbstractWidget widget, double share) {
        screen.mouseClicked(widget.getX() + share * widget.getWidth(), widget.getY() + 1, 0);
    }

    /** Clicks the search box, types {@code place} and presses Enter. */
    private static void search(Screen screen, String place) {
        // The first EditBox is the search box; 257 is GLFW's Enter key code.
        click(screen, widgets(screen, EditBox.class).get(0), 0.5);
        place.chars().forEach(c -> screen.charTyped((char) c, 0));
        screen.keyPressed(257, 0, 0);
    }

    /**
     * Reads EditBox's private text colour to see whether a field is shown as invalid.
     */
    private static int textColor(EditBox box) throws ReflectiveOperationException {
        Field color = EditBox.class.getDeclaredField("textColor");
        color.setAccessible(true);
        return (int) color.get(box);
    }

    @Test
    void earthPresetSearchValidationDoneAndCancel() throws ReflectiveOperationException {
        EarthChunkGenerator earth = TestGame.earth("{\"scale\": 500}");
        Screen screen = open(EarthPresetEditor.INSTANCE, earth);
        // Searching fills the latitude and longitude boxes, the second and third EditBoxes, with
        // the place's coordinates.
        search(screen, "Paris");
        List<EditBox> boxes = widgets(screen, EditBox.class);
        assertEquals("48.8566", boxes.get(1).getValue());
        assertEquals("2.3522", boxes.get(2).getValue());

        Button done = button(screen, CommonComponents.GUI_DONE);
        // A latitude of 95 lies outside -90 to 90. The box turns red (0xFF5555) and Done stays
        // disabled until the value is valid again.
        boxes.get(1).setValue("95");
        assertEquals(0xFF5555, textColor(boxes.get(1)));
        assertFalse(done.active);
        boxes.get(1).setValue("48.8566");
        assertTrue(done.active);

        done.onPress();
        // Done stores the origin as the config's default world and installs a new Earth generator
        // that keeps the original scale of 500.
        assertEquals(48.8566, EarthConfig.get().defaultWorld().originLatitude());
        EarthChunkGenerator replaced = assertInstanceOf(EarthChunkGenerator.class,
                creation.getUiState().getSettings().selectedDimensions().overworld());
        assertEquals(2.3522, replaced.settings().originLongitude());
        assertEquals(500, replaced.settings().scale());

        // Reopened over the original generator, so the earlier Done does not feed into this run.
        Screen cancelled = open(EarthPresetEditor.INSTANCE, earth);
        WorldCreationContext before = creation.getUiState().getSettings();
        search(cancelled, "London");
        button(cancelled, CommonComponents.GUI_CANCEL).onPress();
        // Cancel leaves the very same context object in place, and the config still holds the
        // Paris latitude, so London was never saved.
        assertSame(before, creation.getUiState().getSettings());
        assertEquals(48.8566, EarthConfig.get().defaultWorld().originLatitude());
    }

    @Test
    void cubePlanetDoneRebuildsTheGeneratorWithEverythingEdited() {
        // A cube planet with explicit size, fill, gravity and earth settings, plus coverage and
        // rotation, decoded from JSON.
        CubeEarthGenerator cube = TestGame.decode(CubeEarthGenerator.CODEC, """
                {"settings": {"size": 4096, "fillPercent": 50, "gravity": "face", "gravityCylinderPercent": 50,
                  "caves": true, "trees": true, "edgePercent": 4}, "earth": {"scale": 800}, "coverage": 120, "rotation": 5}""");
        Screen screen = open(CubeEarthPresetEditor.INSTANCE, cube);
        search(screen, "Interlaken");
        // The fill slider is picked out among the sliders by its label, which starts with its
        // translation key.
        AbstractSliderButton fill = widgets(screen, AbstractSliderButton.class).stream()
                .filter(slider -> slider.getMessage().getString().startsWith("cubicearth.customize.cube.fill"))
                .findFirst().orElseThrow();
        // Clicking at the left end sets the slider to its lowest value, which the rebuilt settings
        // show as 10 percent.
        click(screen, fill, 0.0);
        button(screen, CommonComponents.GUI_DONE).onPress();

        CubeEarthGenerator rebuilt = assertInstanceOf(CubeEarthGenerator.class,
                creation.getUiState().getSettings().selectedDimensions().overworld());
        assertEquals(10, rebuilt.settings().fillPercent());
        // Size, coverage and rotation were not touched and carry over, while the latitude comes
        // from the Interlaken search.
        assertEquals(4096, rebuilt.settings().size());
        assertEquals(46.6863, rebuilt.earth().originLatitude());
        assertEquals(120, rebuilt.coverage());
        assertEquals(5, rebuilt.rotation());
    }
}
