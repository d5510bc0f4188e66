/*
 * Presents an editable form for the settings of an Earth world, either a flat world or one wrapped
 * onto a cube, and hands the result back when Done is pressed. The public constructors all funnel
 * into the private one, which works out the centre mode from the incoming spawn and origin. init
 * then lays out a left column with the clickable world map, place search and coordinate boxes, and
 * a right column whose contents depend on whether a cube is being edited. Every widget replaces
 * the shared settings, cube, coverage, rotation or place fields, and most then call
 * settingsChanged, which marks the map dirty and updates dependent widgets. result combines those
 * fields into the settings to be saved, and the map and summary lines read it on every redraw.
 */
package dev.galvimex.cubicearth.client;

import dev.galvimex.bettercubicchunks.client.map.SurfaceMap;
import dev.galvimex.bettercubicchunks.cube.CubeWorldSettings;
import dev.galvimex.bettercubicchunks.cube.GravityMode;
import dev.galvimex.cubicearth.CubicEarth;
import dev.galvimex.cubicearth.config.EarthConfig;
import dev.galvimex.cubicearth.core.EarthSettings;
import dev.galvimex.cubicearth.core.climate.EarthBiome;
import dev.galvimex.cubicearth.core.geo.GeoMath;
import dev.galvimex.cubicearth.core.geo.Projection;
import dev.galvimex.cubicearth.core.geo.ProjectionType;
import dev.galvimex.cubicearth.core.place.Gazetteer;
import dev.galvimex.cubicearth.core.terrain.ReliefWarp;
import dev.galvimex.cubicearth.server.EarthSpawn;
import dev.galvimex.cubicearth.worldgen.CubeEarthGenerator;
import dev.galvimex.cubicearth.worldgen.EarthMapPreview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/** The customisation screen for an Earth world, flat or mapped onto a cube. */
public final class EarthCustomizeScreen extends Screen {

    /**
     * The map widget treats this texture as spanning longitude -180 to 180 across its width and
     * latitude 90 to -90 down its height, both linearly, when it computes texture offsets for
     * panning and zooming.
     */
    private static final ResourceLocation WORLD_MAP =
            CubicEarth.id("textures/gui/world.png");

    /** Ground scales in metres per block. */
    private static final double[] SCALES = {0.5, 1, 2, 5, 10, 20, 50, 100, 200, 500, 1000, 2000, 4000, 8000};

    /** Vertical-exaggeration steps; {@code 0} means the automatic factor. */
    private static final double[] EXAGGERATIONS =
            {0, 0.5, 1, 1.5, 2, 3, 4, 5, 7.5, 10, 15, 20, 30, 40, 50, 75, 100};

    /** Height of Mount Everest in metres. */
    private static final double EVEREST = 8849.0;
    /** Allowed mountain multipliers; 1 is the real relief, taller exaggerates it. */
    private static final double[] MOUNTAINS = {1, 1.25, 1.5, 1.75, 2, 2.25, 2.5, 2.75, 3};

    /** Ocean depth limits; 0 keeps the real depth. */
    private static final int[] OCEAN_DEPTHS = {0, 1024, 512, 256, 128, 64};

    /**
     * Vertical pitch of one form row; the map height in init subtracts a multiple of it so the
     * rows below the map still fit.
     */
    private static final int ROW = 21;
    /**
     * Caps a search at this many places, which also limits the dropdown to six rows of 12 pixels.
     */
    private static final int MAX_SUGGESTIONS = 6;

    /**
     * Shown again whenever the screen closes, whether by Done, Cancel or onClose.
     */
    private final Screen parent;
    /**
     * Flat-world callback; the cube constructor passes a no-op here because done then uses
     * cubeDone instead.
     */
    private final Consumer<EarthSettings> onDone;

    /** The cube being edited, or {@code null} for the flat-world screen. */
    @Nullable
    private CubeWorldSettings cube;
    /** What part of the globe the cube covers, in degrees. */
    private double coverage = 180;
    /** Rotation of the cube in degrees. */
    private double rotation;
    /**
     * Non-null only when built through the cube constructor; when cube is also non-null, done
     * calls it instead of onDone and skips the default-world save.
     */
    @Nullable
    private final CubeDone cubeDone;

    /**
     * Replaced wholesale through its with-methods by each widget and never changed in place here;
     * it still holds the raw centre and scale, and result derives the saved form from it.
     */
    private EarthSettings settings;
    /** The chosen place. Always drawn on the map and the default spawn. */
    private double placeLatitude;
    /**
     * Like placeLatitude, kept in range either by setPlace (clamped latitude, wrapped longitude)
     * or by the ranges parse accepts from the boxes.
     */
    private double placeLongitude;
    /** Which point the world is centred on. */
    private Centre centre;
    /** True when the world arrives off-centre, so the custom choice means something. */
    private final boolean customCentreAvailable;
    /**
     * Captured once from the incoming settings, so the CUSTOM centre can restore that origin even
     * after result has built other origins on copies.
     */
    private final double customOriginLatitude;
    private final double customOriginLongitude;

    /**
     * The scale box, the shape button and sliders, and the round toggle stay null in the cube
     * layout, so settingsChanged, writeFields and render check them before use.
     */
    private EditBox searchBox;
    private EditBox latitudeBox;
    private EditBox longitudeBox;
    private EditBox scaleBox;
    private Button doneButton;
    private WorldMap map;
    private AbstractSliderButton heightSlider;
    private CycleButton<Boolean> roundButton;
    private CycleButton<EarthSettings.Shape.Kind> shapeButton;
    private AbstractSliderButton shapeCoverageSlider;
    private AbstractSliderButton shapeRoundingSlider;
    private AbstractSliderButton shapeTurnSlider;

    /**
     * Current search hits; an empty list hides the dropdown, and a click or Enter resets it to
     * empty.
     */
    private List<Gazetteer.Place> suggestions = List.of();
    /** Suppresses the change responders while the boxes are rewritten in code. */
    private boolean updating;
    /**
     * Both flags must hold for Done to be active; a box with a rejected value clears its flag,
     * while the last good value stays in the fields.
     */
    private boolean scaleValid = true;
    private boolean placeValid = true;
    /** Where the summary lines start, below the settings column. */
    private int infoY;
    /**
     * Set by init and read by render and renderInfo, so the summary lines line up with the right
     * column.
     */
    private int rightX;
    private int rightWidth;

    /** Biome lookup for the detailed map; without it the detail view stays off. */
    @Nullable
    private final Function<EarthBiome, Holder<Biome>> biomes;
    /**
     * Built lazily by the map's detail drawing and released in removed; the two are always created
     * and dropped together.
     */
    @Nullable
    private EarthMapPreview preview;
    @Nullable
    private SurfaceMap detail;

    /**
     * @param onDone called with the finished settings once the player confirms.
     *               The settings are saved as the default world as well.
     */
    public EarthCustomizeScreen(Screen parent,
                                EarthSettings initial,
                                Consumer<EarthSettings> onDone) {
        // Flat world with no biome lookup, so the map never shows its detailed surface view.
        this(parent, initial, null, onDone);
    }

    public EarthCustomizeScreen(Screen parent,
                                EarthSettings initial,
                                @Nullable Function<EarthBiome, Holder<Biome>> biomes,
                                Consumer<EarthSettings> onDone) {
        // Flat world: no cube, full 180-degree coverage and no rotation, values that only the cube
        // code reads.
        this(parent, initial, biomes, onDone, null, 180, 0, null);
    }

    /**
     * Edits a cube world and the Earth mapped onto it on one screen.
     *
     * @param onDone called with the settings, the cube, how much of the
     *               globe it covers and its rotation
     */
    public EarthCustomizeScreen(Screen parent,
                                EarthSettings initial,
                                CubeWorldSettings cube,
                                double coverage,
                                double rotation,
                                CubeDone onDone) {
        // Passes no biome lookup, so the detailed map stays off for cubes, and a no-op flat
        // callback, since done sends cube results only to cubeDone.
        this(parent, initial, null, earth -> {}, cube, coverage, rotation, onDone);
    }

    private EarthCustomizeScreen(Screen parent,
                                 EarthSettings initial,
                                 @Nullable Function<EarthBiome, Holder<Biome>> biomes,
                                 Consumer<EarthSettings> onDone,
                                 @Nullable CubeWorldSettings cube,
                                 double coverage,
                                 double rotation,
                                 @Nullable CubeDone cubeDone) {
        // The title is fixed here from whether a cube was given; the layout choice in init tests
        // the same field.
        super(Component.translatable(cube != null
                ? "cubicearth.customize.cube.title" : "cubicearth.customize.title"));
        this.parent = parent;
        this.biomes = biomes;
        this.onDone = onDone;
        // Only the sanitized copies are edited, so the sliders start from the sanitized values.
        this.cube = cube == null ? null : cube.sanitized();
        this.coverage = coverage;
        this.rotation = rotation;
        this.cubeDone = cubeDone;
        this.settings = initial.sanitized();
        // The marked place starts at the effective spawn, which the map and coordinate boxes then
        // show.
        this.placeLatitude = settings.effectiveSpawnLatitude();
        this.placeLongitude = settings.effectiveSpawnLongitude();
        // Inverts result: PLACE writes the place as origin with a NaN spawn, WORLD writes origin
        // 0,0 with the place as spawn, and any other origin together with a spawn came from
        // CUSTOM. So a custom spawn at origin 0,0 reads back as WORLD.
        if (!settings.hasCustomSpawn()) {
            this.centre = Centre.PLACE;
        } else if (settings.originLatitude() == 0 && settings.originLongitude() == 0) {
            this.centre = Centre.WORLD;
        } else {
            this.centre = Centre.CUSTOM;
        }
        // CUSTOM is offered in the centre button only when the world arrived with it, because
        // nothing on this screen can enter a custom origin.
        this.customCentreAvailable = centre == Centre.CUSTOM;
        this.customOriginLatitude = settings.originLatitude();
        this.customOriginLongitude = settings.originLongitude();
    }

    @Override
    public void onClose() {
        // Returns without calling either callback, so Cancel and Escape discard every edit.
        minecraft.setScreen(parent);
    }

    @Override
    public void removed() {
        // Frees the surface map when the screen goes away; nulling both fields makes the next
        // detail call build fresh ones if the screen is shown again.
        if (detail != null) {
            detail.close();
            detail = null;
            preview = null;
        }
        super.removed();
    }

    @Override
    protected void init() {
        // The two columns share at most 540 pixels, with a 10 pixel gap between them. In a 400
        // pixel window the total is 384, both columns are 187, the left edge is 8 and rightX is
        // 205.
        int gap = 10;
        int margin = 8;
        int total = Math.min(width - 2 * margin, 540);
        int leftWidth = (total - gap) / 2;
        rightWidth = total - gap - leftWidth;
        int left = (width - total) / 2;
        rightX = left + leftWidth + gap;

        int top = 26;
        // The map is at most half as tall as it is wide, matching the two-to-one texture, and at
        // least 48 pixels; otherwise it leaves room for six rows (four for a cube) plus 44 pixels
        // for the title and buttons. At a height of 300 without a cube this allows 104, so a 187
        // wide column gets 93.
        int extra = cube != null ? 4 : 6;
        int mapHeight = Math.min(leftWidth / 2, Math.max(48, height - top - extra * ROW - 44));

        map = addRenderableWidget(new WorldMap(left, top, leftWidth, mapHeight));

        int y = top + mapHeight + 4;
        searchBox = addRenderableWidget(new EditBox(font, left, y, leftWidth, 18,
                Component.translatable("cubicearth.customize.search")));
        searchBox.setHint(Component.translatable("cubicearth.customize.search.hint")
                .withStyle(ChatFormatting.DARK_GRAY));
        searchBox.setMaxLength(64);
        // The search responder does not check the updating flag, so setting this box in code also
        // reruns the search.
        searchBox.setResponder(this::searchChanged);
        y += ROW;

        // Both coordinate boxes share one label width so their fields line up; render draws each
        // label in the gap left before its box.
        int fieldWidth = (leftWidth - 2 * labelWidth() - 4) / 2;
        latitudeBox = addRenderableWidget(new EditBox(font, left + labelWidth(), y,
                fieldWidth, 18, Component.translatable("cubicearth.customize.latitude")));
        longitudeBox = addRenderableWidget(new EditBox(font,
                left + labelWidth() + fieldWidth + 4 + labelWidth(), y,
                fieldWidth, 18, Component.translatable("cubicearth.customize.longitude")));
        latitudeBox.setMaxLength(12);
        longitudeBox.setMaxLength(12);
        // Either box re-parses both, because a place needs a valid latitude and a valid longitude
        // together.
        latitudeBox.setResponder(text -> coordinatesChanged());
        longitudeBox.setResponder(text -> coordinatesChanged());
        y += ROW;

        List<Centre> centres = customCentreAvailable
                ? List.of(Centre.PLACE, Centre.WORLD, Centre.CUSTOM)
                : List.of(Centre.PLACE, Centre.WORLD);

        // The cube layout never builds the centre, shape, scale, projection, ocean or round
        // widgets. It forces PLACE so result always centres a cube on the chosen place, whatever
        // the incoming settings said.
        if (cube != null) {
            centre = Centre.PLACE;
            initCubeColumn(top);
            return;
        }

        CycleButton<Centre> centreButton = CycleButton
                .<Centre>builder(c -> Component.translatable(
                        "cubicearth.customize.centre." + c.name().toLowerCase(Locale.ROOT)))
                .withValues(centres)
                .withInitialValue(centre)
                .withTooltip(c -> Tooltip.create(Component.translatable(
                        "cubicearth.customize.centre."
                                + c.name().toLowerCase(Locale.ROOT) + ".tooltip")))
                .create(left, y, leftWidth, 20,
                        Component.translatable("cubicearth.customize.centre"),
                        (button, value) -> {
                            // The centre matters only inside result, so the change takes effect
                            // when settingsChanged marks the map dirty.
                            centre = value;
                            settingsChanged();
                        });
        addRenderableWidget(centreButton);
        y += ROW;

        // World shape: the kind on the left half, its coverage on the right.
        int half = (leftWidth - 2) / 2;
        shapeButton = addRenderableWidget(CycleButton
                .<EarthSettings.Shape.Kind>builder(kind -> Component.translatable(
                        "cubicearth.customize.shape." + kind.id()))
                .withValues(EarthSettings.Shape.Kind.values())
                .withInitialValue(settings.shape().kind())
                .withTooltip(kind -> Tooltip.create(Component.translatable(
                        "cubicearth.customize.shape.tooltip")))
                .create(left, y, half, 20, Component.translatable("cubicearth.customize.shape"),
                        (button, kind) -> {
                            // Switching the kind also enables or disables the three shape sliders
                            // through settingsChanged.
                            settings = settings.withShape(settings.shape().withKind(kind));
                            settingsChanged();
                        }));
        shapeCoverageSlider = addRenderableWidget(
                new ShapeCoverageSlider(left + half + 2, y, leftWidth - half - 2));
        y += ROW;

        // Edge rounding and turn of the shape.
        shapeRoundingSlider = addRenderableWidget(new ShapeRoundingSlider(left, y, half));
        shapeTurnSlider = addRenderableWidget(
                new ShapeTurnSlider(left + half + 2, y, leftWidth - half - 2));

        // Right column.
        int sy = top;
        // The scale box has - and + steppers beside it.
        int stepper = 20;
        // The label width decides where the box starts; render draws the label at rightX, to its
        // left.
        int scaleLabel = font.width(Component.translatable("cubicearth.customize.scale")) + 4;
        scaleBox = addRenderableWidget(new EditBox(font, rightX + scaleLabel, sy + 1,
                rightWidth - scaleLabel - 2 * stepper - 4, 18,
                Component.translatable("cubicearth.customize.scale")));
        scaleBox.setMaxLength(10);
        // Only digits with at most one point get through, so letters and commas never reach parse;
        // an empty or lone-point value still passes and is then rejected as invalid.
        scaleBox.setFilter(text -> text.matches("[0-9]*\\.?[0-9]*"));
        scaleBox.setResponder(text -> scaleChanged());
        scaleBox.setTooltip(Tooltip.create(Component.translatable("cubicearth.customize.scale.tooltip")));
        // The minus button sits two steppers plus a 2 pixel gap from the right edge, and the plus
        // button is flush with that edge.
        addRenderableWidget(Button.builder(Component.literal("-"),
                button -> stepScale(-1)).bounds(rightX + rightWidth - 2 * stepper - 2, sy, stepper, 20).build());
        addRenderableWidget(Button.builder(Component.literal("+"),
                button -> stepScale(1)).bounds(rightX + rightWidth - stepper, sy, stepper, 20).build());
        sy += ROW;

        CycleButton<ProjectionType> mapButton = CycleButton
                .<ProjectionType>builder(p -> Component.translatable(
                        "cubicearth.projection." + p.id()))
                .withValues(ProjectionType.values())
                .withInitialValue(settings.projection())
                .withTooltip(p -> Tooltip.create(Component.translatable(
                        "cubicearth.projection." + p.id() + ".tooltip")))
                .create(rightX, sy, rightWidth, 20,
                        Component.translatable("cubicearth.customize.projection"),
                        (button, value) -> {
                            settings = settings.withProjection(value);
                            settingsChanged();
                        });
        addRenderableWidget(mapButton);
        sy += ROW;

        heightSlider = addRenderableWidget(new HeightSlider(rightX, sy, rightWidth));
        sy += ROW;
        addRenderableWidget(new MountainsSlider(rightX, sy, rightWidth));
        sy += ROW;

        // The order of OCEAN_DEPTHS is the cycling order. nearest snaps a stored depth that is not
        // a preset, so 768, equally far from 1024 and 512, shows as 1024, the earlier entry.
        CycleButton<Integer> oceanButton = CycleButton
                .<Integer>builder(d -> d == 0
                        ? Component.translatable("cubicearth.customize.ocean.real")
                        : Component.translatable("cubicearth.customize.ocean.limit", d))
                .withValues(Arrays.stream(OCEAN_DEPTHS).boxed().toList())
                .withInitialValue(nearest(OCEAN_DEPTHS, settings.maxOceanDepth()))
                .withTooltip(d -> Tooltip.create(Component.translatable("cubicearth.customize.ocean.tooltip")))
                .create(rightX, sy, rightWidth, 20,
                        Component.translatable("cubicearth.customize.ocean"),
                        (button, value) -> {
                            settings = settings.withMaxOceanDepth(value);
                            settingsChanged();
                        });
        addRenderableWidget(oceanButton);
        sy += ROW;

        // The half width is recomputed for the right column, which may differ from the left by a
        // pixel.
        half = (rightWidth - 2) / 2;
        addRenderableWidget(toggle(rightX, sy, half, "water", settings.inlandWater(),
                value -> settings = settings.withInlandWater(value)));
        addRenderableWidget(toggle(rightX + half + 2, sy, rightWidth - half - 2, "forests",
                settings.treeCover(), value -> settings = settings.withTreeCover(value)));
        sy += ROW;

        addRenderableWidget(toggle(rightX, sy, half, "caves", settings.caves(),
                value -> settings = settings.withCaves(value)));
        addRenderableWidget(new TemperatureSlider(rightX + half + 2, sy, rightWidth - half - 2));
        sy += ROW;

        // Kept in a field so settingsChanged can disable it and replace its label when the
        // projection cannot wrap.
        roundButton = addRenderableWidget(toggle(rightX, sy, rightWidth, "round",
                settings.wrapAround(), value -> settings = settings.withWrapAround(value)));
        sy += ROW;

        // Summary lines go below the settings.
        infoY = sy + 2;

        int buttonWidth = 100;
        // Done and Cancel sit centred, 26 pixels up from the bottom; renderInfo stops its lines at
        // height minus 30 so they stay clear of them.
        doneButton = addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> done())
                .bounds(width / 2 - buttonWidth - 4, height - 26, buttonWidth, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, button -> onClose())
                .bounds(width / 2 + 4, height - 26, buttonWidth, 20).build());

        // Must run after every box exists. writeFields loads the boxes without firing responders,
        // and settingsChanged then sets Done, the height label and the round toggle from the
        // starting settings.
        writeFields();
        settingsChanged();
    }

    /**
     * The right column for a cube world: the cube's own settings first, then
     * the terrain settings.
     */
    private void initCubeColumn(int top) {
        int y = top;

        // Cube size, fill and coverage come first; each of them changes result through
        // CubeEarthGenerator.metresPerBlock, so their sliders call settingsChanged.
        addRenderableWidget(new CubeSizeSlider(rightX, y, rightWidth));
        y += ROW;
        // Fill runs from 10 to 95 percent; the setter replaces the cube, and PercentSlider calls
        // settingsChanged afterwards.
        addRenderableWidget(new PercentSlider(rightX, y, rightWidth,
                "cubicearth.customize.cube.fill", cube.fillPercent(), 10, 95,
                value -> cube = cube.withFillPercent(value)));
        y += ROW;
        addRenderableWidget(new CoverageSlider(rightX, y, rightWidth));
        y += ROW;

        int half = (rightWidth - 2) / 2;
        addRenderableWidget(new PercentSlider(rightX, y, half,
                "cubicearth.customize.cube.edges", cube.edgePercent(), 0, 25,
                value -> cube = cube.withEdgePercent(value)));
        // Neither result nor the map reads the rotation, so its slider refreshes nothing.
        addRenderableWidget(new RotationSlider(rightX + half + 2, y, rightWidth - half - 2));
        y += ROW;

        // Gravity mode of the cube.
        addRenderableWidget(CycleButton
                .<GravityMode>builder(mode ->
                        Component.translatable("cubicearth.customize.cube.gravity",
                                Component.translatable("cubicearth.customize.cube.gravity."
                                        + mode.getSerializedName())))
                .withValues(GravityMode.values())
                .withInitialValue(cube.gravity())
                .withTooltip(mode -> Tooltip.create(Component.translatable(
                        "cubicearth.customize.cube.gravity.tooltip")))
                .displayOnlyValue()
                .create(rightX, y, rightWidth, 20, Component.empty(),
                        (button, value) -> cube = cube.withGravity(value)));
        y += ROW;

        // Assigned to the shared field so settingsChanged refreshes its automatic factor in this
        // layout too.
        heightSlider = addRenderableWidget(new HeightSlider(rightX, y, rightWidth));
        y += ROW;
        addRenderableWidget(new MountainsSlider(rightX, y, rightWidth));
        y += ROW;
        addRenderableWidget(toggle(rightX, y, half, "water", settings.inlandWater(),
                value -> settings = settings.withInlandWater(value)));
        addRenderableWidget(toggle(rightX + half + 2, y, rightWidth - half - 2, "forests",
                settings.treeCover(), value -> settings = settings.withTreeCover(value)));
        y += ROW;
        // In the cube layout caves belongs to the cube rather than the Earth settings, while the
        // other toggles still write settings.
        addRenderableWidget(toggle(rightX, y, half, "caves", cube.caves(),
                value -> cube = cube.withCaves(value)));
        addRenderableWidget(new TemperatureSlider(rightX + half + 2, y, rightWidth - half - 2));
        y += ROW;

        // The summary lines start just below the last cube row.
        infoY = y + 2;

        int buttonWidth = 100;
        doneButton = addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> done())
                .bounds(width / 2 - buttonWidth - 4, height - 26, buttonWidth, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, button -> onClose())
                .bounds(width / 2 + 4, height - 26, buttonWidth, 20).build());

        // Same order as in init: fill the boxes quietly first, then bring every dependent widget
        // in line.
        writeFields();
        settingsChanged();
    }

    /** Cube size in blocks, on a logarithmic scale from 512 up to the largest allowed size. */
    private final class CubeSizeSlider extends AbstractSliderButton {

        CubeSizeSlider(int x, int y, int width) {
            // position maps the size onto a log scale, with 512 at 0 and the largest size at 1;
            // the geometric mean of the two sits at 0.5.
            super(x, y, width, 20, Component.empty(), position(cube.size()));
            setTooltip(Tooltip.create(Component.translatable("cubicearth.customize.cube.size.tooltip")));
            updateMessage();
        }

        /** Slider position for a size, on a log scale. */
        private static double position(int size) {
            double min = Math.log(512);
            double max = Math.log(CubeWorldSettings.maxSize());
            // When the largest size is not above 512 the range has no width, so the slider parks
            // at 1 instead of dividing by zero; otherwise the position is clamped to 0..1.
            return max <= min ? 1.0 : Math.max(0, Math.min(1, (Math.log(size) - min) / (max - min)));
        }

        /**
         * Inverse of position, then rounded down to a multiple of 16 and kept at 512 or more.
         * Position 0 gives exp(ln 512), which is 512 again.
         */
        private int sizeAt(double position) {
            double min = Math.log(512);
            double max = Math.log(CubeWorldSettings.maxSize());
            // The very top snaps to the largest size.
            if (position >= 0.999) {
                return CubeWorldSettings.maxSize();
            }
            // Rounding down to a multiple of 16 could miss the largest size, which is why the top
            // end is handled separately above.
            int size = (int) Math.round(Math.exp(min + position * (max - min)));
            return Math.max(512, (size / 16) * 16);
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable("cubicearth.customize.cube.size",
                    group(cube.size())));
        }

        @Override
        protected void applyValue() {
            // A new size changes the metres per block that result derives, so the map and summary
            // are refreshed.
            cube = cube.withSize(sizeAt(value));
            settingsChanged();
        }
    }

    /** A slider over whole percentages between a minimum and a maximum. */
    private final class PercentSlider extends AbstractSliderButton {

        private final String key;
        private final int min;
        private final int max;
        private final IntConsumer setter;
        /**
         * Holds the last applied whole percentage; the message shows this value instead of working
         * it out again from the slider position.
         */
        private int current;

        PercentSlider(int x, int y, int width, String key, int initial,
                      int min, int max, IntConsumer setter) {
            // Starts at the linear position of the initial value, so min and max must differ. With
            // a range of 10 to 95 and a value of 50, this is 40/85, about 0.47.
            super(x, y, width, 20, Component.empty(), (initial - min) / (double) (max - min));
            this.key = key;
            this.min = min;
            this.max = max;
            this.setter = setter;
            this.current = initial;
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable(key, current));
        }

        @Override
        protected void applyValue() {
            // Rounds back to a whole percent: 10 + 0.47 × 85 is about 50, so the example above
            // comes back as 50. The base slider calls updateMessage after this, so current must be
            // set first.
            current = (int) Math.round(min + value * (max - min));
            setter.accept(current);
            settingsChanged();
        }
    }

    /** How much of the globe the cube covers, in degrees. */
    private final class CoverageSlider extends AbstractSliderButton {

        /**
         * These stops sit at evenly spaced slider positions, not at even steps in degrees; 180
         * reads as the whole globe.
         */
        private static final double[] STOPS =
                {10, 15, 20, 30, 45, 60, 90, 120, 150, 180};

        CoverageSlider(int x, int y, int width) {
            super(x, y, width, 20, Component.empty(), 0);
            // Finds the stop nearest the incoming coverage. The search starts from the last stop
            // and replaces it only on a strictly smaller distance, so ties go to the smaller stop
            // and 25 becomes 20.
            int chosen = STOPS.length - 1;
            for (int i = 0; i < STOPS.length; i++) {
                if (Math.abs(STOPS[i] - coverage) < Math.abs(STOPS[chosen] - coverage)) {
                    chosen = i;
                }
            }
            value = chosen / (double) (STOPS.length - 1);
            setTooltip(Tooltip.create(Component.translatable("cubicearth.customize.cube.coverage.tooltip")));
            updateMessage();
        }

        private double chosen() {
            // Rounds the position to the nearest stop index, so dragging jumps from stop to stop.
            return STOPS[(int) Math.round(value * (STOPS.length - 1))];
        }

        @Override
        protected void updateMessage() {
            double chosen = chosen();
            setMessage(chosen >= 180
                    ? Component.translatable("cubicearth.customize.cube.coverage.whole")
                    : Component.translatable("cubicearth.customize.cube.coverage", (int) chosen));
        }

        @Override
        protected void applyValue() {
            // Coverage feeds the cube's metres per block and the shaded cap on the map, hence the
            // refresh.
            coverage = chosen();
            settingsChanged();
        }
    }

    /** The cube's rotation in five-degree steps. */
    private final class RotationSlider extends AbstractSliderButton {

        RotationSlider(int x, int y, int width) {
            // The double modulo folds negative or oversized rotations into 0..360, so -90 starts
            // at 270, position 0.75.
            super(x, y, width, 20, Component.empty(),
                    (((rotation % 360) + 360) % 360) / 360.0);
            setTooltip(Tooltip.create(Component.translatable("cubicearth.customize.cube.rotation.tooltip")));
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable("cubicearth.customize.cube.rotation",
                    (int) Math.round(value * 72) * 5 % 360));
        }

        @Override
        protected void applyValue() {
            // Snaps to 72 steps of five degrees; the far right end, 360, wraps to 0.
            rotation = Math.round(value * 72) * 5.0 % 360;
        }
    }

    /** Searches the bundled gazetteer once at least two characters are typed. */
    private void searchChanged(String text) {
        // Fewer than two non-blank characters clears the list instead of searching.
        suggestions = text.trim().length() < 2
                ? List.of()
                : Gazetteer.bundled().search(text, MAX_SUGGESTIONS);
    }

    private static String group(int value) {
        // Groups thousands with spaces instead of commas, so 16384 shows as 16 384 in any locale.
        return String.format(Locale.ROOT, "%,d", value).replace(',', ' ');
    }

    private CycleButton<Boolean> toggle(int x, int y, int width, String key,
                                        boolean initial, Consumer<Boolean> setter) {
        // Every toggle writes through its setter and then refreshes the rest of the screen.
        return CycleButton.onOffBuilder(initial)
                .withTooltip(value -> Tooltip.create(Component.translatable(
                        "cubicearth.customize." + key + ".tooltip")))
                .create(x, y, width, 20, Component.translatable("cubicearth.customize." + key),
                        (button, value) -> {
                            setter.accept(value);
                            settingsChanged();
                        });
    }

    private static Integer nearest(int[] values, int value) {
        // Ties keep the earlier entry, because only a strictly smaller distance replaces the
        // current best.
        int best = values[0];
        for (int candidate : values) {
            if (Math.abs(candidate - value) < Math.abs(best - value)) {
                best = candidate;
            }
        }
        return best;
    }

    private int labelWidth() {
        // The wider of the two coordinate labels plus a 4 pixel gap, so both fields start at the
        // same offset.
        return Math.max(font.width(Component.translatable("cubicearth.customize.latitude")),
                font.width(Component.translatable("cubicearth.customize.longitude"))) + 4;
    }

    private void writeFields() {
        // Responders are suppressed while the boxes are filled. The values come straight from the
        // fields, so they are valid, and both flags and the text colours are reset too.
        updating = true;
        latitudeBox.setValue(String.format(Locale.ROOT, "%.4f", placeLatitude));
        longitudeBox.setValue(String.format(Locale.ROOT, "%.4f", placeLongitude));
        if (scaleBox != null) {
            scaleBox.setValue(trim(settings.scale()));
        }
        updating = false;
        placeValid = true;
        scaleValid = true;
        latitudeBox.setTextColor(0xE0E0E0);
        longitudeBox.setTextColor(0xE0E0E0);
        if (scaleBox != null) {
            scaleBox.setTextColor(0xE0E0E0);
        }
    }

    private static String trim(double value) {
        // Whole numbers print without a decimal part, so 2.0 shows as 2; other values print as
        // Java formats a double, so 0.5 stays 0.5.
        return value == Math.rint(value)
                ? Long.toString((long) value)
                : String.format(Locale.ROOT, "%s", value);
    }

    /** Either coordinate box edited by hand. Out-of-range values flag red and keep the place. */
    private void coordinatesChanged() {
        if (updating) {
            return;
        }
        // Latitude is accepted in -90..90 and longitude in -180..180; anything else, including
        // text that does not parse, makes parse return null.
        Double lat = parse(latitudeBox.getValue(), -90, 90);
        Double lon = parse(longitudeBox.getValue(), -180, 180);
        latitudeBox.setTextColor(lat == null ? 0xFF5555 : 0xE0E0E0);
        longitudeBox.setTextColor(lon == null ? 0xFF5555 : 0xE0E0E0);
        // If either box is bad the place keeps its last good value, but settingsChanged still runs
        // so Done turns off.
        placeValid = lat != null && lon != null;
        if (placeValid) {
            placeLatitude = lat;
            placeLongitude = lon;
            // Pans a zoomed map to the typed place when that place lies outside the view.
            map.reveal(placeLatitude, placeLongitude);
        }
        settingsChanged();
    }

    private void scaleChanged() {
        if (updating) {
            return;
        }
        // Typed scales from 0.25 to 50 000 metres per block are accepted, a wider range than the
        // preset steps cover.
        Double scale = parse(scaleBox.getValue(), EarthSettings.MIN_SCALE, EarthSettings.MAX_SCALE);
        scaleBox.setTextColor(scale == null ? 0xFF5555 : 0xE0E0E0);
        scaleValid = scale != null;
        if (scaleValid) {
            settings = settings.withScale(scale);
        }
        settingsChanged();
    }

    private static Double parse(String text, double min, double max) {
        try {
            // Commas count as decimal points. NaN and the infinities parse but fail both range
            // comparisons, so they also come back as null.
            double value = Double.parseDouble(text.trim().replace(',', '.'));
            return value >= min && value <= max ? value : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The - and + buttons step through the preset scales. */
    private void stepScale(int direction) {
        // Steps to the next preset of SCALES above or below the current scale, so SCALES must stay
        // in ascending order. The 0.01 percent margin keeps float noise from matching the current
        // preset itself. A typed 3 steps up to 5 and down to 2; at either end the scale stays as
        // it is.
        double current = settings.scale();
        double next = current;
        if (direction > 0) {
            for (double value : SCALES) {
                if (value > current * 1.0001) {
                    next = value;
                    break;
                }
            }
        } else {
            for (int i = SCALES.length - 1; i >= 0; i--) {
                if (SCALES[i] < current * 0.9999) {
                    next = SCALES[i];
                    break;
                }
            }
        }
        settings = settings.withScale(next);
        // The box is rewritten without firing scaleChanged, and a preset is always in range, so
        // the flag and colour are reset by hand.
        updating = true;
        scaleBox.setValue(trim(next));
        updating = false;
        scaleBox.setTextColor(0xE0E0E0);
        scaleValid = true;
        settingsChanged();
    }

    private void setPlace(double latitude, double longitude) {
        // Map clicks and gazetteer places both go through here, so the place is always clamped and
        // wrapped before it is shown.
        placeLatitude = GeoMath.clamp(latitude, -90, 90);
        placeLongitude = GeoMath.wrapLongitude(longitude);
        updating = true;
        latitudeBox.setValue(String.format(Locale.ROOT, "%.4f", placeLatitude));
        longitudeBox.setValue(String.format(Locale.ROOT, "%.4f", placeLongitude));
        updating = false;
        latitudeBox.setTextColor(0xE0E0E0);
        longitudeBox.setTextColor(0xE0E0E0);
        placeValid = true;
        // Keeps the new place visible when the map is zoomed in on somewhere else.
        map.reveal(placeLatitude, placeLongitude);
        settingsChanged();
    }

    /** Zooms the map in on the place by the given number of steps. */
    void lookCloser(int steps) {
        // Feeds upward scroll notches through the map's own wheel handling at the place's pixel,
        // and each notch zooms by the square root of two about it.
        for (int step = 0; step < steps; step++) {
            map.mouseScrolled(map.xOf(placeLongitude), map.yOf(placeLatitude), 0, 1);
        }
    }

    /**
     * What the settings say right now, in the shape they will be saved as.
     */
    private EarthSettings result() {
        // A cube world takes its scale from the cube and its coverage, and never wraps.
        EarthSettings base = cube != null
                ? settings.withScale(CubeEarthGenerator.metresPerBlock(cube, coverage))
                        .withWrapAround(false)
                : settings;
        // PLACE puts the projection origin at the place and writes NaN as the spawn; WORLD and
        // CUSTOM keep their own origin and store the place as the spawn. The constructor reads
        // these three cases back.
        return switch (centre) {
            case PLACE -> base.withOrigin(placeLatitude, placeLongitude)
                    .withSpawn(Double.NaN, Double.NaN);
            case WORLD -> base.withOrigin(0, 0)
                    .withSpawn(placeLatitude, placeLongitude);
            case CUSTOM -> base.withOrigin(customOriginLatitude, customOriginLongitude)
                    .withSpawn(placeLatitude, placeLongitude);
        };
    }

    /** Refresh everything the settings feed. Runs on every change. */
    private void settingsChanged() {
        if (doneButton != null) {
            // Done stays off while either box holds a rejected value.
            doneButton.active = scaleValid && placeValid;
        }
        if (map != null) {
            // Only marks the map; its shading and labels are recomputed on the next frame, not
            // here.
            map.invalidate();
        }
        if (heightSlider != null) {
            // Its automatic value depends on the other settings.
            ((HeightSlider) heightSlider).refresh();
        }
        if (shapeCoverageSlider != null) {
            // The shape sliders only apply to the cube shape.
            boolean cubeShape = settings.shape().isCube();
            shapeCoverageSlider.active = cubeShape;
            shapeRoundingSlider.active = cubeShape;
            shapeTurnSlider.active = cubeShape;
        }
        if (roundButton != null) {
            // Only wrapping projections have anywhere to wrap to.
            boolean can = settings.projection().create(0, 0).period() > 0;
            roundButton.active = can;
            if (can) {
                roundButton.setValue(settings.wrapAround());
            } else {
                // When wrapping is impossible only the label changes, so the stored wrapAround
                // value comes back after a switch to a wrapping projection.
                roundButton.setMessage(Component.translatable("cubicearth.customize.round.no"));
            }
        }
    }

    private void done() {
        // The combined result is sanitized before any callback sees it.
        EarthSettings result = result().sanitized();
        if (cube != null && cubeDone != null) {
            // A cube world hands everything back without saving a default world.
            cubeDone.accept(result, cube, coverage, rotation);
            minecraft.setScreen(parent);
            return;
        }
        // Only flat worlds are saved as the default world, and the callback then receives the same
        // settings.
        EarthConfig.saveDefaultWorld(result);
        onDone.accept(result);
        minecraft.setScreen(parent);
    }

    /** Receives the finished settings of a cube world. */
    public interface CubeDone {
        /**
         * Receives the sanitized Earth settings together with the edited cube and the coverage and
         * rotation chosen here.
         */
        void accept(EarthSettings settings, CubeWorldSettings cube,
                    double coverage, double rotation);
    }

    // ---- rendering --------------------------------------------------------

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Widgets are drawn first, then the title and labels over them, and the suggestions last.
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 9, 0xFFFFFF);

        // Labels are drawn to the left of each box, in the labelWidth gap that init left free.
        graphics.drawString(font, Component.translatable("cubicearth.customize.latitude"),
                latitudeBox.getX() - labelWidth(), latitudeBox.getY() + 5, 0xA0A0A0);
        graphics.drawString(font, Component.translatable("cubicearth.customize.longitude"),
                longitudeBox.getX() - labelWidth(), longitudeBox.getY() + 5, 0xA0A0A0);
        if (scaleBox != null) {
            graphics.drawString(font, Component.translatable("cubicearth.customize.scale"),
                    rightX, scaleBox.getY() + 5, 0xA0A0A0);
        }

        renderInfo(graphics);
        // Drawn last and raised in depth, so the dropdown covers the widgets below the search box.
        renderSuggestions(graphics, mouseX, mouseY);
    }

    /** The summary lines below the settings, as far as they fit above the buttons. */
    private void renderInfo(GuiGraphics graphics) {
        int y = infoY;
        // Lines stop above height minus 30, clear of the buttons at height minus 26; each line
        // needs 9 pixels and the next starts 10 lower.
        int bottom = height - 30;
        // Read from result, so the summary follows the centre and, for a cube, the derived scale.
        EarthSettings current = result();
        double scale = current.scale();
        double factor = current.verticalBlocksPerMetre();

        if (cube != null) {
            // Everest's height in blocks is its lifted height times the vertical blocks per metre;
            // the last line shows twice solidHalf and the sky depth, both grouped.
            Component[] lines = {
                    Component.translatable("cubicearth.customize.cube.info.block",
                            formatMetres(scale)),
                    Component.translatable("cubicearth.customize.info.everest",
                            Math.round(ReliefWarp.lifted(EVEREST, current.mountains()) * factor)),
                    Component.translatable("cubicearth.customize.cube.info.solid",
                            group(cube.solidHalf() * 2), group(cube.skyDepth()))
            };
            for (Component line : lines) {
                if (y + 9 > bottom) {
                    break;
                }
                graphics.drawString(font, line, rightX, y, 0xA0A0A0);
                y += 10;
            }
            return;
        }

        // The reachable limit in blocks times the metres per block, converted to kilometres.
        long km = Math.round(EarthSpawn.reachableLimit() * scale / 1000);
        // A positive wrap period replaces the reach line; without one, the line shows either the
        // reachable distance or the whole-world message.
        int round = current.wrapPeriod(EarthSpawn.reachableLimit());

        Component[] lines = {
                Component.translatable("cubicearth.customize.info.block", formatMetres(scale)),
                Component.translatable("cubicearth.customize.info.everest",
                        Math.round(ReliefWarp.lifted(EVEREST, current.mountains()) * factor)),
                round > 0
                        ? Component.translatable("cubicearth.customize.info.round", String.format(Locale.ROOT, "%,d", round))
                        : km >= EarthSpawn.HALF_WAY_ROUND_KM
                                ? Component.translatable("cubicearth.customize.info.whole")
                                : Component.translatable("cubicearth.customize.info.reach", String.format(Locale.ROOT, "%,d", km))
        };
        for (Component line : lines) {
            if (y + 9 > bottom) {
                return;
            }
            graphics.drawString(font, line, rightX, y, 0xA0A0A0);
            y += 10;
        }
        if (current.shape().isCube() && y + 9 <= bottom) {
            // Size of the cube shape in blocks, from Earth's mean radius in metres:
            // the distance around its wrap and the rounded edge.
            double wrapRadius = GeoMath.EARTH_RADIUS / scale * current.shape().coverage() / 180.0;
            // The quarter circumference of the scaled wrap radius. At 1000 metres per block and
            // coverage 180 the radius is about 6371 blocks, so around is 10008, and a rounding of
            // 0.1 gives a wall of 637.
            int around = (int) Math.round(wrapRadius * Math.PI / 2.0);
            int wall = (int) Math.round(wrapRadius * current.shape().rounding());
            graphics.drawString(font, Component.translatable("cubicearth.customize.info.cube",
                    group(around), group(wall)), rightX, y, 0xA0A0A0);
            y += 10;
        }
        // Warns when the chosen place lies outside the reachable square; the warning is drawn only
        // when at least its first line fits.
        if (!reachable(current, placeLatitude, placeLongitude) && y + 9 <= bottom) {
            graphics.drawWordWrap(font, Component.translatable("cubicearth.customize.info.unreachable")
                            .withStyle(ChatFormatting.RED),
                    rightX, y, rightWidth, 0xFF5555);
        }
    }

    /**
     * A block's ground size: metres below a kilometre, kilometres to two
     * decimal places from there on.
     */
    private static String formatMetres(double metres) {
        if (metres >= 1000) {
            // Rounds to hundredths of a kilometre: 1234 metres gives 1.23 km, 2000 gives 2 km, and
            // 0.5 stays 0.5 m.
            return trim(Math.round(metres / 10) / 100.0) + " km";
        }
        return trim(metres) + " m";
    }

    private static boolean reachable(EarthSettings settings, double latitude, double longitude) {
        // The same test the map shading uses for a flat world: the place must project, and both
        // projected coordinates must lie within the reachable limit times the scale, a square
        // around the origin.
        Projection projection = settings.projection().create(
                settings.originLatitude(), settings.originLongitude());
        double[] out = new double[2];
        double limit = EarthSpawn.reachableLimit() * settings.scale();
        return projection.forward(latitude, longitude, out)
                && Math.abs(out[0]) <= limit && Math.abs(out[1]) <= limit;
    }

    private boolean suggestionsVisible() {
        // Only while the search box has focus, so clicking elsewhere hides the list without
        // clearing it.
        return searchBox != null && searchBox.isFocused() && !suggestions.isEmpty();
    }

    private void renderSuggestions(GuiGraphics graphics, int mouseX, int mouseY) {
        if (!suggestionsVisible()) {
            return;
        }
        int x = searchBox.getX();
        int y = searchBox.getY() + searchBox.getHeight() + 1;
        int width = searchBox.getWidth();
        graphics.pose().pushPose();
        // Lifted 300 units towards the viewer so it draws over other widgets; the push and pop
        // keep the shift local to the dropdown.
        graphics.pose().translate(0.0F, 0.0F, 300.0F);
        // Rows are 12 pixels tall; mouseClicked uses the same geometry to map a click to a row.
        graphics.fill(x - 1, y - 1, x + width + 1, y + suggestions.size() * 12 + 1, 0xFF000000);
        graphics.renderOutline(x - 1, y - 1, width + 2, suggestions.size() * 12 + 2, 0xFF808080);
        for (int i = 0; i < suggestions.size(); i++) {
            int rowY = y + i * 12;
            boolean hovered = mouseX >= x && mouseX < x + width
                    && mouseY >= rowY && mouseY < rowY + 12;
            if (hovered) {
                graphics.fill(x, rowY, x + width, rowY + 12, 0xFF3A3A6A);
            }
            // Long labels are cut to the box width minus a 2 pixel padding on each side.
            String label = font.plainSubstrByWidth(suggestions.get(i).label(), width - 4);
            graphics.drawString(font, label, x + 2, rowY + 2, hovered ? 0xFFFFFF : 0xD0D0D0);
        }
        graphics.pose().popPose();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (suggestionsVisible() && button == 0) {
            int x = searchBox.getX();
            int y = searchBox.getY() + searchBox.getHeight() + 1;
            if (mouseX >= x && mouseX < x + searchBox.getWidth()
                    && mouseY >= y && mouseY < y + suggestions.size() * 12) {
                // The row is the offset below the list's top divided by 12; the bounds check above
                // keeps the index within the list.
                Gazetteer.Place place = suggestions.get((int) ((mouseY - y) / 12));
                updating = true;
                // Setting the text reruns searchChanged, which ignores updating, so the list can
                // only be cleared after this line.
                searchBox.setValue(place.name());
                updating = false;
                suggestions = List.of();
                setPlace(place.latitude(), place.longitude());
                // Dropping focus hides the dropdown and leaves the place's coordinates in the
                // boxes.
                setFocused(null);
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Both Enter keys take the first hit while the dropdown shows; unlike a click, this leaves
        // the typed text in the box.
        if ((keyCode == 257 || keyCode == 335) && suggestionsVisible()) {
            Gazetteer.Place place = suggestions.get(0);
            suggestions = List.of();
            setPlace(place.latitude(), place.longitude());
            setFocused(null);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /** What counts as the centre of the map and the world. */
    private enum Centre { PLACE, WORLD, CUSTOM }

    // ---- sliders ----------------------------------------------------------

    /** "Mountains": 1 is the real relief, higher stands the ranges taller. */
    private final class MountainsSlider extends AbstractSliderButton {

        MountainsSlider(int x, int y, int width) {
            super(x, y, width, 20, CommonComponents.EMPTY, 0);
            // Picks the preset nearest the stored mountains value; ties go to the earlier, lower
            // preset.
            double mountains = settings.mountains();
            int chosen = 0;
            for (int i = 1; i < MOUNTAINS.length; i++) {
                if (Math.abs(MOUNTAINS[i] - mountains) < Math.abs(MOUNTAINS[chosen] - mountains)) {
                    chosen = i;
                }
            }
            this.value = chosen / (double) (MOUNTAINS.length - 1);
            setTooltip(Tooltip.create(Component.translatable("cubicearth.customize.mountains.tooltip")));
            updateMessage();
        }

        private int index() {
            // Positions are evenly spaced, one stop per preset, and rounded to the nearest stop.
            return (int) Math.round(value * (MOUNTAINS.length - 1));
        }

        @Override
        protected void updateMessage() {
            double chosen = MOUNTAINS[index()];
            // 1 or less reads as the real relief. Whole multipliers print without decimals and the
            // rest with two, so 1.5 shows as 1.50.
            setMessage(chosen <= 1
                    ? Component.translatable("cubicearth.customize.mountains.real")
                    : Component.translatable("cubicearth.customize.mountains.value",
                    String.format(Locale.ROOT, chosen == Math.rint(chosen) ? "%.0f" : "%.2f", chosen)));
        }

        @Override
        protected void applyValue() {
            // Only the map is marked dirty here; the summary reads the mountains every frame
            // anyway.
            settings = settings.withMountains(MOUNTAINS[index()]);
            if (map != null) {
                map.invalidate();
            }
        }
    }

    /** Climate: a temperature offset of up to twenty degrees either way. */
    private final class TemperatureSlider extends AbstractSliderButton {

        private static final int RANGE = 20;

        TemperatureSlider(int x, int y, int width) {
            // Clamped to ±20 first, then mapped linearly so 0 sits in the middle of the slider.
            super(x, y, width, 20, CommonComponents.EMPTY,
                    (GeoMath.clamp(settings.temperatureOffset(), -RANGE, RANGE) + RANGE) / (2.0 * RANGE));
            setTooltip(Tooltip.create(Component.translatable("cubicearth.customize.climate.tooltip")));
            updateMessage();
        }

        private int degrees() {
            // Whole degrees from -20 to 20; position 0.5 gives 0, which is shown as the real
            // climate.
            return (int) Math.round(value * 2 * RANGE) - RANGE;
        }

        @Override
        protected void updateMessage() {
            int degrees = degrees();
            setMessage(degrees == 0
                    ? Component.translatable("cubicearth.customize.climate.real")
                    : Component.translatable("cubicearth.customize.climate.offset",
                    (degrees > 0 ? "+" : "") + degrees));
        }

        @Override
        protected void applyValue() {
            settings = settings.withTemperatureOffset(degrees());
        }
    }

    /**
     * "Height": how much the world is exaggerated vertically. The first stop
     * stands for the automatic factor.
     */
    private final class HeightSlider extends AbstractSliderButton {

        HeightSlider(int x, int y, int width) {
            super(x, y, width, 20, CommonComponents.EMPTY, 0);
            double exaggeration = settings.verticalExaggeration();
            int chosen = 0;
            // The automatic stop at index 0 is kept only when the stored exaggeration is 0 or
            // below. For any positive value the second clause moves off it at index 1, and from
            // there the nearest stop wins; 6 ends at 5, which is 1 away, against 1.5 for 7.5.
            for (int i = 1; i < EXAGGERATIONS.length; i++) {
                if ((exaggeration > 0 && Math.abs(EXAGGERATIONS[i] - exaggeration)
                        < Math.abs(EXAGGERATIONS[chosen] - exaggeration))
                        || (chosen == 0 && exaggeration > 0)) {
                    chosen = i;
                }
            }
            this.value = chosen / (double) (EXAGGERATIONS.length - 1);
            setTooltip(Tooltip.create(Component.translatable("cubicearth.customize.height.tooltip")));
            updateMessage();
        }

        private int index() {
            return (int) Math.round(value * (EXAGGERATIONS.length - 1));
        }

        /**
         * Called by settingsChanged because the automatic factor depends on the other settings.
         */
        void refresh() {
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            double chosen = EXAGGERATIONS[index()];
            if (chosen == 0) {
                // For the automatic stop, the label shows the effective exaggeration the current
                // settings would have with 0 stored.
                setMessage(Component.translatable("cubicearth.customize.height.auto",
                        factor(settings.withVerticalExaggeration(0)
                                .effectiveVerticalExaggeration())));
            } else {
                setMessage(Component.translatable("cubicearth.customize.height.value",
                        factor(chosen)));
            }
        }

        private static String factor(double value) {
            // Whole numbers print bare and others with one decimal, so 7.5 stays 7.5.
            return value == Math.rint(value)
                    ? Long.toString((long) value)
                    : String.format(Locale.ROOT, "%.1f", value);
        }

        @Override
        protected void applyValue() {
            // Storing 0 selects the automatic factor.
            settings = settings.withVerticalExaggeration(EXAGGERATIONS[index()]);
            if (map != null) {
                map.invalidate();
            }
        }
    }

    /** How much of the globe the cube shape covers, 10 to 180 degrees. */
    private final class ShapeCoverageSlider extends AbstractSliderButton {

        ShapeCoverageSlider(int x, int y, int width) {
            // Maps 10..180 degrees linearly onto the slider.
            super(x, y, width, 20, CommonComponents.EMPTY,
                    (settings.shape().coverage() - 10.0) / 170.0);
            setTooltip(Tooltip.create(Component.translatable(
                    "cubicearth.customize.shape.coverage.tooltip")));
            updateMessage();
        }

        private double coverage() {
            double raw = 10 + value * 170;
            // Rounds to five-degree steps and clamps, so position 0.5 gives 95.
            return GeoMath.clamp(Math.round(raw / 5) * 5.0, EarthSettings.Shape.MIN_COVERAGE, EarthSettings.Shape.MAX_COVERAGE);
        }

        @Override
        protected void updateMessage() {
            double chosen = coverage();
            setMessage(chosen >= 180
                    ? Component.translatable("cubicearth.customize.shape.coverage.whole")
                    : Component.translatable("cubicearth.customize.shape.coverage", (int) chosen));
        }

        @Override
        protected void applyValue() {
            settings = settings.withShape(settings.shape().withCoverage(coverage()));
        }
    }

    /** How round the cube shape's edges are, from 2 to 100 percent. */
    private final class ShapeRoundingSlider extends AbstractSliderButton {

        ShapeRoundingSlider(int x, int y, int width) {
            // Maps 2..100 percent linearly onto the slider.
            super(x, y, width, 20, CommonComponents.EMPTY,
                    (settings.shape().rounding() - 0.02) / 0.98);
            setTooltip(Tooltip.create(Component.translatable(
                    "cubicearth.customize.shape.rounding.tooltip")));
            updateMessage();
        }

        private int percent() {
            double raw = 0.02 + value * 0.98;
            // Position 0 gives 2 percent and position 1 gives 100; storing the whole percentage
            // divided by 100 keeps the saved rounding on whole percents.
            return (int) Math.round(raw * 100);
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable("cubicearth.customize.shape.rounding", percent()));
        }

        @Override
        protected void applyValue() {
            settings = settings.withShape(settings.shape().withRounding(percent() / 100.0));
        }
    }

    /** The cube shape's turn in five-degree steps, from -180 up to 175. */
    private final class ShapeTurnSlider extends AbstractSliderButton {

        ShapeTurnSlider(int x, int y, int width) {
            // The stored turn is wrapped to -180..180 before it is mapped onto the slider.
            super(x, y, width, 20, CommonComponents.EMPTY,
                    (GeoMath.wrapLongitude(settings.shape().turn()) + 180.0) / 360.0);
            setTooltip(Tooltip.create(Component.translatable(
                    "cubicearth.customize.shape.turn.tooltip")));
            updateMessage();
        }

        private int degrees() {
            // Five-degree steps. Both ends of the slider give -180, since 180 is folded onto it,
            // and position 0.25 gives -90.
            int turned = (int) Math.round((value * 360 - 180) / 5) * 5;
            return turned >= 180 ? -180 : turned;
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable("cubicearth.customize.shape.turn", degrees()));
        }

        @Override
        protected void applyValue() {
            settings = settings.withShape(settings.shape().withTurn(degrees()));
        }
    }

    /**
     * The world map: the whole planet when zoomed out; a grid, place names
     * and the detailed surface map when zoomed in. Cells the current settings
     * make unreachable are shaded.
     */
    private final class WorldMap extends AbstractWidget {

        /**
         * MAX_ZOOM caps magnification, DETAIL_ZOOM is where the surface map starts drawing, and
         * BUTTON is the zoom buttons' size in pixels. GRID_STEPS must run from coarse to fine for
         * grid to pick a step.
         */
        private static final double MAX_ZOOM = 256;
        private static final double DETAIL_ZOOM = 1.6;
        private static final int BUTTON = 11;
        private static final double[] GRID_STEPS = {30, 15, 10, 5, 2, 1, 0.5, 0.25, 0.1};

        private final Tooltip hint = Tooltip.create(Component.translatable("cubicearth.customize.map.tooltip"));
        /** Out-of-reach cells for the current view, one per pixel in the widget. */
        private boolean[] shaded;
        /**
         * Place names chosen by recompute; the list stays empty below LABEL_ZOOM.
         */
        private List<Label> labels = List.of();
        /**
         * Set by any change that moves the view or alters the settings; the next frame then
         * recomputes the shading and labels.
         */
        private boolean dirty = true;

        /**
         * At 1 the whole planet fills the widget; each doubling halves the span of degrees shown.
         */
        private double zoom = 1;
        /** The view centre, kept so that the view stays on the map. */
        private double viewLatitude;
        private double viewLongitude;

        /**
         * Total drag distance in pixels since the press, used to tell a click from a pan.
         */
        private double dragged;
        /**
         * Set when the press lands on a zoom button, so the drag and release that follow do
         * nothing.
         */
        private boolean pressedButton;

        WorldMap(int x, int y, int width, int height) {
            super(x, y, width, height, Component.translatable("cubicearth.customize.map"));
            setTooltip(hint);
        }

        void invalidate() {
            dirty = true;
        }

        // ---- the view ------------------------------------------------------

        private double longitudeAt(double mouseX) {
            // At zoom 1 with the view at 0,0, the left edge maps to -180, the middle to 0 and the
            // right edge to 180; latitudeAt and the two pixel methods below are its exact
            // inverses.
            return viewLongitude + ((mouseX - getX()) / width - 0.5) * 360 / zoom;
        }

        private double latitudeAt(double mouseY) {
            // Screen y grows downwards, so latitude falls as y rises.
            return viewLatitude - ((mouseY - getY()) / height - 0.5) * 180 / zoom;
        }

        private double xOf(double longitude) {
            return getX() + ((longitude - viewLongitude) * zoom / 360 + 0.5) * width;
        }

        private double yOf(double latitude) {
            return getY() + ((viewLatitude - latitude) * zoom / 180 + 0.5) * height;
        }

        /** Whether the view shows this place at all. */
        private boolean inView(double latitude, double longitude) {
            // Half the view spans 180/zoom degrees of longitude and 90/zoom degrees of latitude.
            return Math.abs(longitude - viewLongitude) <= 180 / zoom
                    && Math.abs(latitude - viewLatitude) <= 90 / zoom;
        }

        /** Snaps a near-1 zoom back to 1 and keeps the view on the map. */
        private void clampView() {
            // Snapping below 1.02 lets scrolling out land on exactly 1, the value the click and
            // drag handlers test for.
            if (zoom < 1.02) {
                zoom = 1;
            }
            // Keeps the view's edges on the map; at zoom 1 both ranges collapse to 0, so the whole
            // world is centred.
            viewLongitude = GeoMath.clamp(viewLongitude, -180 + 180 / zoom, 180 - 180 / zoom);
            viewLatitude = GeoMath.clamp(viewLatitude, -90 + 90 / zoom, 90 - 90 / zoom);
            // The hint shows only in the whole-world view.
            setTooltip(zoom == 1 ? hint : null);
            dirty = true;
        }

        private void zoomAbout(double mouseX, double mouseY, double factor) {
            // Keeps the point under the mouse fixed. At zoom 1 with the view at 0,0, a mouse three
            // quarters of the way across is at 90°; doubling the zoom moves the view centre to 90
            // − 0.25 × 180 = 45, so the same pixel still shows 90°.
            double longitude = longitudeAt(mouseX);
            double latitude = latitudeAt(mouseY);
            zoom = GeoMath.clamp(zoom * factor, 1, MAX_ZOOM);
            viewLongitude = longitude - ((mouseX - getX()) / width - 0.5) * 360 / zoom;
            viewLatitude = latitude + ((mouseY - getY()) / height - 0.5) * 180 / zoom;
            clampView();
        }

        void reveal(double latitude, double longitude) {
            // Leaves the view alone when the place is already visible or the whole world is shown.
            if (zoom > 1 && !inView(latitude, longitude)) {
                viewLatitude = latitude;
                viewLongitude = longitude;
                clampView();
            }
        }

        // ---- contents ------------------------------------------------------

        /** Cells the current settings rule out, computed for the visible area. */
        private void recompute() {
            // Uses result so the shading follows the current centre and the derived scale.
            EarthSettings current = result();
            Projection projection = current.projection()
                    .create(current.originLatitude(), current.originLongitude());
            double limit = EarthSpawn.reachableLimit() * current.scale();
            double[] out = new double[2];
            // One flag per widget pixel, stored row by row. The loops below run width × height
            // projection tests, which is why this runs only when the map is dirty.
            shaded = new boolean[width * height];
            // A cube shows only the cap of the globe it covers around the place.
            double capMetres = cube == null ? 0
                    : Math.toRadians(coverage) * GeoMath.EARTH_RADIUS;
            for (int py = 0; py < height; py++) {
                double latitude = latitudeAt(getY() + py + 0.5);
                for (int px = 0; px < width; px++) {
                    double longitude = longitudeAt(getX() + px + 0.5);
                    // A cube shows only the cap within capMetres of the place by GeoMath.distance,
                    // or everything at 180 degrees; a flat world uses the same square test as
                    // reachable.
                    boolean inside = cube != null
                            ? coverage >= 180 || GeoMath.distance(placeLatitude, placeLongitude,
                                    latitude, longitude) <= capMetres
                            : projection.forward(latitude, longitude, out)
                                    && Math.abs(out[0]) <= limit && Math.abs(out[1]) <= limit;
                    shaded[py * width + px] = !inside;
                }
            }
            // Names appear only from zoom 3 up.
            labels = zoom >= LABEL_ZOOM ? chooseLabels() : List.of();
            dirty = false;
        }

        private record Label(double latitude, double longitude, String name) {
        }

        private static final double LABEL_ZOOM = 3;
        /** The most place names drawn at once. */
        private static final int MAX_LABELS = 14;

        /**
         * The places in view that can be named without their labels
         * overlapping each other or the map's own text and buttons.
         */
        private List<Label> chooseLabels() {
            // Greedy: places are taken in gazetteer order, and each is kept only if its box
            // overlaps no reserved or already accepted box, until MAX_LABELS have been placed.
            float textScale = labelScale();
            List<Label> chosen = new ArrayList<>();
            List<int[]> boxes = new ArrayList<>();
            int readout = (int) Math.ceil(9 * textScale) + 2;
            // Reserved strips for the longitude labels along the top, the latitude labels down the
            // left (as wide as a sample label) and the two zoom buttons.
            boxes.add(new int[]{getX(), getY(), getX() + width, getY() + readout});
            boxes.add(new int[]{getX(), getY(),
                    getX() + (int) Math.ceil(font.width("00.00\u00b0N") * textScale) + 2, getY() + height});
            boxes.add(new int[]{getX() + width - BUTTON - 3, getY(),
                    getX() + width, getY() + BUTTON * 2 + 4});
            // And the coordinate readout at the bottom left.
            boxes.add(new int[]{getX(), getY() + height - readout,
                    getX() + width / 2, getY() + height});

            for (Gazetteer.Place place : Gazetteer.bundled().all()) {
                if (!inView(place.latitude(), place.longitude())) {
                    continue;
                }
                int px = (int) xOf(place.longitude());
                int py = (int) yOf(place.latitude());
                int x0 = px - 2;
                int y0 = py - 2;
                // The label's box covers the 2 pixel margin around the dot, the 3 pixel gap and
                // the scaled name, and is at least 5 pixels high.
                int x1 = x0 + 6 + (int) Math.ceil(font.width(place.name()) * textScale);
                int y1 = y0 + Math.max(5, (int) Math.ceil(9 * textScale));
                boolean clear = true;
                for (int[] box : boxes) {
                    // The usual overlap test for two rectangles stored as x0, y0, x1, y1.
                    if (x0 < box[2] && x1 > box[0] && y0 < box[3] && y1 > box[1]) {
                        clear = false;
                        break;
                    }
                }
                if (clear) {
                    boxes.add(new int[]{x0, y0, x1, y1});
                    chosen.add(new Label(place.latitude(), place.longitude(), place.name()));
                    if (chosen.size() >= MAX_LABELS) {
                        break;
                    }
                }
            }
            return chosen;
        }

        private float labelScale() {
            // Map text is drawn at half size on GUI scales of 2 and above.
            return EarthCustomizeScreen.this.minecraft.getWindow().getGuiScale() >= 2 ? 0.5f : 1f;
        }

        // ---- drawing -------------------------------------------------------

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int x = getX();
            int y = getY();
            if (dirty || shaded == null) {
                recompute();
            }

            // The texture is stretched to the widget size times the zoom, and u and v offset it so
            // the view centre sits in the middle. With zoom 2, the view at 0,0 and a 200 by 100
            // widget, the texture is 400 wide and u is (0.5 − 0.25) × 400 = 100, which shows the
            // texture's central half.
            int textureWidth = (int) Math.round(width * zoom);
            int textureHeight = (int) Math.round(height * zoom);
            float u = (float) ((((viewLongitude + 180) / 360) - 0.5 / zoom) * textureWidth);
            float v = (float) ((((90 - viewLatitude) / 180) - 0.5 / zoom) * textureHeight);
            // Smooth filtering only when zoomed in, so the whole-world view keeps crisp pixels.
            minecraft.getTextureManager().getTexture(WORLD_MAP)
                    .setFilter(zoom > 1, false);
            graphics.blit(WORLD_MAP, x, y, u, v, width, height, textureWidth, textureHeight);

            // Everything drawn between here and disableScissor is clipped to the widget.
            graphics.enableScissor(x, y, x + width, y + height);
            if (zoom >= DETAIL_ZOOM) {
                detail(graphics);
            }

            // Shade the unreachable cells, one fill per horizontal run.
            for (int py = 0; py < height; py++) {
                int row = py * width;
                int runStart = -1;
                // Running px up to width inclusive closes a run that touches the right edge.
                for (int px = 0; px <= width; px++) {
                    boolean out = px < width && shaded[row + px];
                    if (out && runStart < 0) {
                        runStart = px;
                    } else if (!out && runStart >= 0) {
                        graphics.fill(x + runStart, y + py, x + px, y + py + 1, 0xA0000000);
                        runStart = -1;
                    }
                }
            }

            if (zoom > 1) {
                grid(graphics);
                float labelScale = labelScale();
                for (Label label : labels) {
                    int px = (int) xOf(label.longitude());
                    int py = (int) yOf(label.latitude());
                    graphics.fill(px - 1, py - 1, px + 1, py + 1, 0xFF202020);
                    small(graphics, label.name(), px + 3, py - 2, labelScale, 0xFFFFFF);
                }
            }
            EarthSettings current = result();
            // The origin gets a separate square marker only when a custom spawn is stored, which
            // is when it differs from the place.
            if (current.hasCustomSpawn()) {
                marker(graphics, current.originLatitude(), current.originLongitude(), 0xFFFFE080, false);
            }
            marker(graphics, placeLatitude, placeLongitude, 0xFFFF4040, true);

            if (isHovered() && !overButtons(mouseX, mouseY)) {
                // Shows the coordinates under the mouse, except over the zoom buttons; the
                // longitude is clamped because the view can reach the map's edge.
                String here = GeoMath.format(latitudeAt(mouseY),
                        GeoMath.clamp(longitudeAt(mouseX), -180, 180));
                float textScale = labelScale();
                int textWidth = (int) Math.ceil(font.width(here) * textScale);
                int textHeight = (int) Math.ceil(9 * textScale);
                graphics.fill(x, y + height - textHeight - 2, x + textWidth + 4, y + height, 0xA0000000);
                small(graphics, here, x + 2, y + height - textHeight - 1, textScale, 0xFFFFFF);
            }

            // The zoom buttons are drawn by hand rather than being widgets; overButtons and
            // onClick rely on the same positions.
            button(graphics, x + width - BUTTON - 1, y + 1, "+", zoom < MAX_ZOOM, mouseX, mouseY);
            button(graphics, x + width - BUTTON - 1, y + BUTTON + 2, "-", zoom > 1, mouseX, mouseY);
            graphics.disableScissor();

            // Drawn after the scissor ends so the outline can sit just outside the widget.
            graphics.renderOutline(x - 1, y - 1, width + 2, height + 2,
                    isHovered() ? 0xFFFFFFFF : 0xFF808080);
        }

        /** Draws the detailed surface map over the zoomed view, when biomes are known. */
        private void detail(GuiGraphics graphics) {
            if (biomes == null) {
                return;
            }
            try {
                if (detail == null) {
                    // Built on first use and kept until the screen is removed.
                    preview = new EarthMapPreview(biomes);
                    detail = SurfaceMap.of(preview);
                }
                // The view's bounds in blocks.
                double westX = preview.blockX(viewLongitude - 180 / zoom);
                double eastX = preview.blockX(viewLongitude + 180 / zoom);
                double northZ = preview.blockZ(viewLatitude + 90 / zoom);
                double southZ = preview.blockZ(viewLatitude - 90 / zoom);
                // The block axes may run opposite to longitude and latitude, so the bounds are put
                // in order before scaling.
                double x0 = Math.min(westX, eastX);
                double x1 = Math.max(westX, eastX);
                double z0 = Math.min(northZ, southZ);
                double z1 = Math.max(northZ, southZ);
                // Scales blocks to widget pixels so the block range fills the widget, centred by
                // the translation below.
                float sx = (float) (width / (x1 - x0));
                float sz = (float) (height / (z1 - z0));
                double centreX = (x0 + x1) / 2;
                double centreZ = (z0 + z1) / 2;

                // Flushes pending GUI draws so they land before the surface map draws with its own
                // matrix.
                graphics.flush();
                Matrix4f pose = new Matrix4f(graphics.pose().last().pose())
                        .translate(getX() + width / 2f, getY() + height / 2f, 0)
                        .scale(sx, sz, 1);
                double sample = 1 / (sx * minecraft.getWindow().getGuiScale());
                // sample is blocks per physical pixel: blocks per widget pixel divided by the GUI
                // scale.
                detail.draw(pose, centreX, centreZ, x0, z0, x1, z1, sample, 1, 1);
            } catch (RuntimeException e) {
                // The plain map still draws if this fails.
                CubicEarth.LOGGER.debug("The world map could not be drawn from the map data", e);
            }
        }

        private void grid(GuiGraphics graphics) {
            // Picks the finest step whose lines still stay at least 40 pixels apart. At zoom 8 on
            // a 200 pixel map one pixel is 0.225°, so 30, 15 and 10 pass and 5 (22 pixels) stops
            // the loop, giving 10.
            double degreesPerPixel = 360.0 / (zoom * width);
            double step = GRID_STEPS[GRID_STEPS.length - 1];
            for (double candidate : GRID_STEPS) {
                if (candidate / degreesPerPixel < 40) {
                    break;
                }
                step = candidate;
            }
            // If even the first step is too fine, the loop leaves the finest value behind, so the
            // coarsest step is used instead.
            if (step / degreesPerPixel < 40) {
                step = GRID_STEPS[0];
            }

            float textScale = labelScale();
            // Faint lines with their degree labels.
            int x = getX();
            int y = getY();
            // Lines start at the first multiple of the step inside the left edge (or the bottom
            // edge) and run across the view.
            for (double longitude = Math.ceil(longitudeAt(x) / step) * step;
                 longitude <= longitudeAt(x + width); longitude += step) {
                int px = (int) xOf(longitude);
                graphics.fill(px, y, px + 1, y + height, 0x30FFFFFF);
                small(graphics, degrees(longitude, step, "E", "W"), px + 2, y + 1, textScale, 0xC0C0C0);
            }
            for (double latitude = Math.ceil(latitudeAt(y + height) / step) * step;
                 latitude <= latitudeAt(y); latitude += step) {
                int py = (int) yOf(latitude);
                graphics.fill(x, py, x + width, py + 1, 0x30FFFFFF);
                small(graphics, degrees(latitude, step, "N", "S"), x + 1, py + 1, textScale, 0xC0C0C0);
            }
        }

        private static String degrees(double value, double step, String positive, String negative) {
            // Rounding to the step removes drift from the repeated addition, the number of
            // decimals follows the step, and 0 gets no hemisphere letter. -0.25 with a step of
            // 0.25 gives 0.25°S.
            double rounded = Math.round(value / step) * step;
            String number = step >= 1
                    ? Long.toString(Math.round(Math.abs(rounded)))
                    : String.format(Locale.ROOT, step >= 0.5 ? "%.1f" : "%.2f", Math.abs(rounded));
            return number + "\u00b0" + (rounded == 0 ? "" : rounded > 0 ? positive : negative);
        }

        private void small(GuiGraphics graphics, String text, int x, int y, float scale, int color) {
            // Scales the text about its own corner so its position stays in screen pixels.
            graphics.pose().pushPose();
            graphics.pose().translate(x, y, 0);
            graphics.pose().scale(scale, scale, 1);
            graphics.drawString(font, text, 0, 0, color);
            graphics.pose().popPose();
        }

        private void button(GuiGraphics graphics, int x, int y, String sign,
                            boolean enabled, int mouseX, int mouseY) {
            boolean over = enabled && mouseX >= x && mouseX < x + BUTTON
                    && mouseY >= y && mouseY < y + BUTTON;
            graphics.fill(x, y, x + BUTTON, y + BUTTON, over ? 0xE0505080 : 0xC0000000);
            graphics.renderOutline(x, y, BUTTON, BUTTON, enabled ? 0xFFA0A0A0 : 0xFF505050);
            graphics.drawCenteredString(font, sign, x + BUTTON / 2 + 1, y + 2,
                    enabled ? 0xFFFFFF : 0x707070);
        }

        private boolean overButtons(double mouseX, double mouseY) {
            int x = getX() + width - BUTTON - 1;
            // Covers both buttons at once, from the top of + to the bottom of −.
            return mouseX >= x && mouseX < x + BUTTON
                    && mouseY >= getY() + 1 && mouseY < getY() + BUTTON * 2 + 2;
        }

        private void marker(GuiGraphics graphics, double latitude, double longitude,
                            int color, boolean cross) {
            int px = (int) Math.floor(xOf(longitude));
            int py = (int) Math.floor(yOf(latitude));
            // When zoomed in, a place outside the view is not drawn; at zoom 1 the marker is
            // clamped onto the widget's edge pixels.
            if (zoom > 1 && !inView(latitude, longitude)) {
                return;
            }
            px = Math.max(getX(), Math.min(getX() + width - 1, px));
            py = Math.max(getY(), Math.min(getY() + height - 1, py));
            if (cross) {
                // A black cross one pixel wider on each side outlines the coloured cross.
                graphics.fill(px - 4, py - 1, px + 5, py + 2, 0xFF000000);
                graphics.fill(px - 1, py - 4, px + 2, py + 5, 0xFF000000);
                graphics.fill(px - 3, py, px + 4, py + 1, color);
                graphics.fill(px, py - 3, px + 1, py + 4, color);
            } else {
                graphics.renderOutline(px - 2, py - 2, 5, 5, 0xFF000000);
                graphics.fill(px - 1, py - 1, px + 2, py + 2, color);
            }
        }

        private void pick(double mouseX, double mouseY) {
            setPlace(latitudeAt(mouseY), longitudeAt(mouseX));
        }

        // ---- input ---------------------------------------------------------

        @Override
        public void onClick(double mouseX, double mouseY) {
            dragged = 0;
            // A press on the buttons zooms about the place when it is visible, otherwise about the
            // centre; the top button, above the split at BUTTON + 1.5, doubles the zoom and the
            // bottom one halves it.
            pressedButton = overButtons(mouseX, mouseY);
            if (pressedButton) {
                boolean onPlace = inView(placeLatitude, placeLongitude);
                double cx = onPlace ? xOf(placeLongitude) : getX() + width / 2.0;
                double cy = onPlace ? yOf(placeLatitude) : getY() + height / 2.0;
                zoomAbout(cx, cy, mouseY < getY() + BUTTON + 1.5 ? 2 : 0.5);
            } else if (zoom == 1) {
                // At whole-world zoom a click picks the place at once; when zoomed in, picking
                // waits for the release so that a drag can pan.
                pick(mouseX, mouseY);
            }
        }

        @Override
        protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
            if (pressedButton) {
                return;
            }
            if (zoom == 1) {
                // At zoom 1, dragging moves the place along with the mouse, but only while the
                // mouse is on the map.
                if (mouseX >= getX() && mouseX < getX() + width
                        && mouseY >= getY() && mouseY < getY() + height) {
                    pick(mouseX, mouseY);
                }
                return;
            }
            dragged += Math.abs(dragX) + Math.abs(dragY);
            // Panning moves the view opposite to the drag so the map follows the mouse, and
            // clampView then keeps it on the map.
            viewLongitude -= dragX / width * 360 / zoom;
            viewLatitude += dragY / height * 180 / zoom;
            clampView();
        }

        @Override
        public void onRelease(double mouseX, double mouseY) {
            if (pressedButton) {
                return;
            }
            // A release after less than 3 pixels of total movement counts as a click and picks the
            // place.
            if (zoom > 1 && dragged < 3 && isMouseOver(mouseX, mouseY)) {
                pick(mouseX, mouseY);
            }
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            // scrollY is clamped to ±4 notches, so one event zooms by at most a factor of 4 either
            // way; returning true stops the scroll from reaching the screen.
            if (isMouseOver(mouseX, mouseY) && scrollY != 0) {
                // Each notch zooms by a factor of the square root of two.
                zoomAbout(mouseX, mouseY, Math.pow(2, GeoMath.clamp(scrollY, -4, 4) * 0.5));
                return true;
            }
            return false;
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            // Narrates only the map's title.
            output.add(NarratedElementType.TITLE, getMessage());
        }
    }
}
