/*
 * A preset item carries a LayerConfiguration data component and, when used, places its slices as
 * stacked layer cells of up to 8 slices each. useOn merges the clicked layer's existing slices
 * when the top of a partial layer is clicked. It then checks every target cell for bounds,
 * permissions, replaceability, survival, spacing and collisions before any block changes, so a
 * failed check leaves the world untouched. MixedLayers.set writes each cell, and state() picks the
 * block state used for the checks.
 */
package dev.verdant.layers;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;

public final class LayerPresetItem extends Item {
    public LayerPresetItem(Properties properties) { super(properties); }

    /**
     * The LayerConfiguration constructor validates materials, so an empty, oversized or unknown
     * list throws here.
     */
    public static ItemStack stack(List<String> materials) {
        ItemStack stack = new ItemStack(VerdantLayers.LAYER_PRESET.get());
        stack.set(VerdantLayers.LAYER_CONFIGURATION.get(), new LayerConfiguration(materials));
        return stack;
    }

    public static LayerConfiguration configuration(ItemStack stack) {
        return stack.get(VerdantLayers.LAYER_CONFIGURATION.get());
    }

    /**
     * A uniform list uses that material's own layer block. A mixed list uses the shared mixed
     * block, with TRANSLUCENT set when any material is transparent. A full 8-slice cell is never
     * waterlogged.
     */
    public static BlockState state(LayerConfiguration configuration, boolean waterlogged) {
        List<String> materials = configuration.materials();
        // getFirst always has an element because LayerConfiguration rejects empty lists.
        boolean uniform = materials.stream().allMatch(materials.getFirst()::equals);
        TerrainLayerBlock block = uniform ? VerdantLayers.LAYERS.get(materials.getFirst()).get()
                : VerdantLayers.MIXED_LAYER.get();
        BlockState state = block.defaultBlockState()
                .setValue(TerrainLayerBlock.LAYERS, materials.size())
                .setValue(TerrainLayerBlock.WATERLOGGED, waterlogged && materials.size() < 8);
        return uniform ? state : state.setValue(MixedTerrainLayerBlock.TRANSLUCENT,
                materials.stream().anyMatch(BuildingMaterials::transparent));
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        LayerConfiguration configuration = configuration(context.getItemInHand());
        // A preset stack without the component has nothing to place.
        if (configuration == null) return InteractionResult.FAIL;

        BlockPlaceContext place = new BlockPlaceContext(context);
        Level level = place.getLevel();
        BlockPos origin = place.getClickedPos();
        Player player = place.getPlayer();

        // Clicking the top of a partial layer continues that layer instead of
        // placing above it.
        BlockState clicked = level.getBlockState(context.getClickedPos());
        List<String> materials = new ArrayList<>();
        boolean append = context.getClickedFace() == Direction.UP
                && clicked.getBlock() instanceof TerrainLayerBlock
                && clicked.getValue(TerrainLayerBlock.LAYERS) < 8;
        if (append) {
            origin = context.getClickedPos();
            // Existing slices go first so the preset continues on top of them. Clicking a 5-slice
            // layer with a 6-slice preset gives 11 slices.
            materials.addAll(MixedLayers.slices(level, origin, clicked));
        } else if (!place.canPlace()) {
            return InteractionResult.FAIL;
        }

        materials.addAll(configuration.materials());
        // Ceiling division into 8-slice cells: 11 slices give (11 + 7) / 8 = 2 cells, holding 8
        // and 3 slices.
        int blocks = (materials.size() + 7) / 8;
        // Validate every cell before changing anything.
        for (int part = 0; part < blocks; part++) {
            BlockPos pos = origin.above(part);
            if (!level.isInWorldBounds(pos) || player != null && (!level.mayInteract(player, pos)
                    || !player.mayUseItemAt(pos, place.getClickedFace(), place.getItemInHand())))
                return InteractionResult.FAIL;

            // When appending, the origin is the clicked layer, which is overwritten by its own
            // extension, so only that cell skips the replaceability check.
            if (part > 0 || !append) {
                BlockState existing = level.getBlockState(pos);
                if (!existing.canBeReplaced(place)) return InteractionResult.FAIL;
            }

            // Waterlogging follows the fluid present at each cell, checked separately per cell.
            boolean water = level.getFluidState(pos).getType() == Fluids.WATER;
            BlockState state = state(new LayerConfiguration(materials.subList(
                    part * 8, Math.min(materials.size(), part * 8 + 8))), water);
            if (!state.canSurvive(level, pos) || !PlacedBlockOffsets.spaceFor(level, pos, state)
                    || !level.isUnobstructed(state, pos, player == null
                    ? CollisionContext.empty() : CollisionContext.of(player)))
                return InteractionResult.FAIL;
        }
        // The client stops after validation and reports success. Only the server writes blocks,
        // plays the sound and consumes the item.
        if (level.isClientSide) return InteractionResult.sidedSuccess(true);

        for (int part = 0; part < blocks; part++) {
            BlockPos pos = origin.above(part);
            boolean water = level.getFluidState(pos).getType() == Fluids.WATER;
            int first = part * 8;
            // List.copyOf hands MixedLayers its own list instead of a view into materials.
            MixedLayers.set(level, pos, List.copyOf(materials.subList(
                    first, Math.min(materials.size(), first + 8))), water);
        }
        // The sound comes from the base block of the preset's last material; appended existing
        // slices are not considered.
        SoundType sound = VerdantLayers.BASE_BLOCKS
                .get(configuration.materials().getLast()).defaultBlockState()
                .getSoundType(level, origin, player);
        level.playSound(null, origin, sound.getPlaceSound(), SoundSource.BLOCKS,
                (sound.getVolume() + 1.0F) / 2.0F, sound.getPitch() * 0.8F);
        level.gameEvent(player, GameEvent.BLOCK_PLACE, origin);
        if (player instanceof ServerPlayer serverPlayer)
            CriteriaTriggers.PLACED_BLOCK.trigger(serverPlayer, origin, place.getItemInHand());
        place.getItemInHand().consume(1, player);
        return InteractionResult.sidedSuccess(false);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        LayerConfiguration configuration = configuration(stack);
        if (configuration == null) return;
        tooltip.add(Component.translatable("item.verdantlayers.layer_preset.height",
                configuration.materials().size()).withStyle(ChatFormatting.GRAY));

        // Runs of the same material are shown as one slice range.
        for (int from = 0; from < configuration.materials().size();) {
            int to = from + 1;
            String material = configuration.materials().get(from);
            while (to < configuration.materials().size()
                    && configuration.materials().get(to).equals(material)) to++;
            tooltip.add(Component.literal((from + 1) + (to > from + 1 ? "–" + to : "") + ": ")
                    .append(VerdantLayers.LAYERS.get(material).get().getName())
                    .withStyle(ChatFormatting.DARK_GRAY));
            from = to;
        }
        tooltip.add(Component.translatable("item.verdantlayers.layer_preset.craft")
                .withStyle(ChatFormatting.GRAY));
    }
}
