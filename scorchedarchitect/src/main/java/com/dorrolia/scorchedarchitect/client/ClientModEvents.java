/*
 * Registers the mod's client side with NeoForge as the client registration events fire: screens
 * for menu types, an item model codec, a model layer, entity and block entity renderers, key
 * mappings, a GUI layer, particle providers, a pack finder and a resource reload listener. The
 * class-level subscriber finds each method marked @SubscribeEvent and calls it when its event
 * fires. The class keeps no state of its own and cannot be instantiated.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.ModContent;
import com.dorrolia.scorchedarchitect.init.EntityRegistry;
import com.dorrolia.scorchedarchitect.init.ParticleRegistry;
import com.dorrolia.scorchedarchitect.init.SovereignMenuRegistry;
import com.dorrolia.scorchedarchitect.world.WorldContent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterItemModelsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.event.AddPackFindersEvent;

@EventBusSubscriber(modid = "scorchedarchitect", value = Dist.CLIENT)
public final class ClientModEvents {
    /**
     * Menu screen registration is spread over three handlers for the same event. Each one binds
     * menu types from SovereignMenuRegistry to the screen constructor the client uses when that
     * menu opens.
     */
    @SubscribeEvent
    public static void pedestalMenus(RegisterMenuScreensEvent event) {
        event.register(
                SovereignMenuRegistry.PEDESTAL.get(),
                (menu, inventory, title) -> new SovereignPedestalScreen(menu, inventory, title)
        );
    }

    @SubscribeEvent
    public static void alchemyMenus(RegisterMenuScreensEvent event) {
        event.register(
                SovereignMenuRegistry.ALCHEMY.get(),
                (menu, inventory, title) -> new SovereignAlchemyScreen(menu, inventory, title)
        );
    }

    /**
     * Binds the hand menu and its vault, ender and wayfarer menus, each to its own screen class.
     */
    @SubscribeEvent
    public static void handMenus(RegisterMenuScreensEvent event) {
        event.register(SovereignMenuRegistry.HAND.get(), (menu, inventory, title) -> new ArchitectHandScreen(menu, inventory, title));
        event.register(SovereignMenuRegistry.VAULT.get(), (menu, inventory, title) -> new HandVaultScreen(menu, inventory, title));
        event.register(SovereignMenuRegistry.ENDER.get(), (menu, inventory, title) -> new HandEnderScreen(menu, inventory, title));
        event.register(SovereignMenuRegistry.WAYFARER.get(), (menu, inventory, title) -> new HandWayfarerScreen(menu, inventory, title));
    }

    /**
     * Hands the event to StarlightGlass, which adds its own pack source through it.
     */
    @SubscribeEvent
    public static void starlightGlass(AddPackFindersEvent event) {
        StarlightGlass.findPack(event);
    }

    private ClientModEvents() {}

    public static void setup(FMLClientSetupEvent event) {
        ModLoadingContext.get().registerExtensionPoint(
                IConfigScreenFactory.class,
                () -> (container, parent) -> new ArchitectSettingsScreen(parent)
        );
    }

    @SubscribeEvent
    public static void itemModels(RegisterItemModelsEvent event) {
        // Item model definitions of type scorchedarchitect:relic are decoded by this codec into
        // PortRelicItemModel.Unbaked.
        event.register(Identifier.fromNamespaceAndPath("scorchedarchitect", "relic"), PortRelicItemModel.Unbaked.CODEC);
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(OathboundModel.LAYER, OathboundModel::layer);
    }

    @SubscribeEvent
    public static void reload(AddClientReloadListenersEvent event) {
        // Runs on every client resource reload. It invalidates the cached meshes, clears draw
        // state and post effects, resets the asset warmup and closes the feature pass. It then
        // calls register again on the ground warning, sky bridge, guidance, supernova, devouring
        // scene and cinematic subject helpers.
        event.addListener(Identifier.fromNamespaceAndPath("scorchedarchitect", "encounter_assets"), (ResourceManagerReloadListener) manager -> {
            ArchitectRemnantRenderer.invalidate();
            RecallHandMesh.invalidate();
            SolarItemMesh.invalidate();
            RelicItemMesh.invalidate();
            RelicDrawState.clear();
            EncounterAssetWarmup.reset();
            EncounterPostEffects.clear();
            GroundWarningRenderer.register();
            EntitySkyBridge.register();
            AtlasGuidance.register();
            SupernovaRenderer.register();
            DevouringScene.register();
            CinematicSubjects.register();
            PortFeaturePass.close();
        });
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(WorldContent.STAR_CORES.get(), SuspendedStarlightRenderer::new);
        event.registerBlockEntityRenderer(WorldContent.STARWIRE_PARTS.get(), StarwirePartsRenderer::new);
        event.registerEntityRenderer(EntityRegistry.RETURN_RIFT.get(), ReturnRiftRenderer::new);
        // PYRE_COUNTERSEAL and GROUND_HAND_TARGET get NoopRenderer, so these entities exist in the
        // world but draw nothing.
        event.registerEntityRenderer(EntityRegistry.PYRE_COUNTERSEAL.get(), NoopRenderer::new);
        event.registerEntityRenderer(EntityRegistry.TRAVELER_ECHO.get(), TravelerEchoRenderer::new);
        event.registerEntityRenderer(EntityRegistry.RITUAL_REWARD.get(), RitualRewardRenderer::new);
        event.registerEntityRenderer(EntityRegistry.HORIZON_ARROW.get(), HorizonArrowRenderer::new);
        event.registerEntityRenderer(EntityRegistry.GROUND_HAND_TARGET.get(), NoopRenderer::new);
        event.registerEntityRenderer(EntityRegistry.CINDER_SENTINEL.get(), CinderSentinelRenderer::new);
        event.registerEntityRenderer(EntityRegistry.RUBBLE.get(), ArchitectRubbleRenderer::new);
        event.registerEntityRenderer(EntityRegistry.RECALL_DISPLAY.get(), RecallDisplayRenderer::new);
        event.registerEntityRenderer(EntityRegistry.DYSON_WALL.get(), DysonWallRenderer::new);

        event.registerEntityRenderer(ModContent.ARCHITECT.get(), ScorchedArchitectRenderer::new);
        event.registerEntityRenderer(EntityRegistry.ENCOUNTER_FIELD.get(), EncounterFieldRenderer::new);
        event.registerEntityRenderer(EntityRegistry.CINDER_NODE.get(), CinderNodeRenderer::new);
        event.registerEntityRenderer(EntityRegistry.CORPSE_COLLIDER.get(), CorpseColliderRenderer::new);
        event.registerEntityRenderer(EntityRegistry.REMNANT.get(), ArchitectRemnantRenderer::new);
        event.registerEntityRenderer(EntityRegistry.PLANTED_BLADE.get(), PlantedBladeRenderer::new);
        event.registerEntityRenderer(EntityRegistry.GRAB_ANCHOR.get(), GrabAnchorRenderer::new);
        event.registerEntityRenderer(EntityRegistry.TEST_FIGHTER.get(), TestFighterRenderer::new);
        // The test, ranged and flying fighters share TestFighterRenderer, so any change to it
        // shows on all three.
        event.registerEntityRenderer(EntityRegistry.RANGED_FIGHTER.get(), TestFighterRenderer::new);
        event.registerEntityRenderer(EntityRegistry.FLYING_FIGHTER.get(), TestFighterRenderer::new);
        event.registerEntityRenderer(EntityRegistry.ASHEN_BOLT.get(), ArchitectBoltRenderer::new);
    }

    @SubscribeEvent
    public static void keys(RegisterKeyMappingsEvent event) {
        event.register(CinematicCamera.SKIP);
        event.register(EncounterPostEffects.TOGGLE);
        event.register(AugmentControls.OPEN);
        // ScopeControls receives event::register as a callback and registers its own mappings
        // through it, so this class does not need to name them.
        ScopeControls.register(event::register);
    }

    @SubscribeEvent
    public static void overlays(RegisterGuiLayersEvent event) {
        event.registerAboveAll(
                Identifier.fromNamespaceAndPath("scorchedarchitect", "encounter_cinematic"),
                (graphics, deltaTracker) -> {
                    // The cinematic layer sits above every other GUI layer. It is skipped while
                    // the HUD reports itself hidden, and it receives the current GUI-scaled width
                    // and height.
                    if (!Minecraft.getInstance().gui.hud.isHidden()) {
                        ArchitectHud.renderCinematic(graphics, graphics.guiWidth(), graphics.guiHeight());
                    }
                }
        );
    }

    @SubscribeEvent
    public static void particles(RegisterParticleProvidersEvent event) {
        // Each provider factory receives the sprite set the event loads for that particle type.
        event.registerSpriteSet(ParticleRegistry.ASHFALL.get(), AshfallParticle.Provider::new);
        event.registerSpriteSet(ParticleRegistry.WIND_SAND.get(), WindSandParticle.Provider::new);
        event.registerSpriteSet(ParticleRegistry.IMPACT_SPARK.get(), ImpactSparkParticle.Provider::new);
    }
}
