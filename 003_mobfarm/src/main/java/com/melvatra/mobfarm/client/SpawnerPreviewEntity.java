package com.melvatra.mobfarm.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Caches one preview entity instance, recreated only when the entity type changes.
 */
public final class SpawnerPreviewEntity {
    @Nullable
    private Entity entity;
    @Nullable
    private EntityType<?> type;

    public void clear() {
        this.entity = null;
        this.type = null;
    }

    /**
     * Returns the live preview entity for the given type, recreating only when the bound type changes.
     */
    @Nullable
    public Entity resolve(Level level, @Nullable EntityType<?> entityType) {
        if (entityType == null) {
            clear();
            return null;
        }

        // Identity comparison suffices because entity types are registry singletons.
        if (this.entity == null || this.type != entityType) {
            this.type = entityType;
            // create can return null for types that cannot be built client-side; callers must
            // handle a null result.
            this.entity = entityType.create(level);
            if (this.entity != null) {
                this.entity.setNoGravity(true);
                this.entity.setInvulnerable(true);
                this.entity.setSilent(true);
                this.entity.setPos(0, 0, 0);
                // Copies the current position into the previous-tick fields so interpolated
                // rendering does not smear from a stale position.
                this.entity.setOldPosAndRot();
                // Seeds tickCount from game time so animations do not all start at zero; the
                // modulo keeps the long within int range.
                this.entity.tickCount = (int) (level.getGameTime() % Integer.MAX_VALUE);
                if (this.entity instanceof Mob mob) {
                    mob.setNoAi(true);
                }
            }
        }

        return this.entity;
    }
}
