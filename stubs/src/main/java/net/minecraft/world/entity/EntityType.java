// Stand-in for Minecraft's EntityType: creates entities of one kind; the vanilla mobs the mods
// and the example spawn are plain animals and monsters with no AI goals of their own.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
	public static final EntityType<ItemEntity> ITEM = register("item", Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25f, 0.25f));
	public static final EntityType<Player> PLAYER = register("player", Builder.<Player>createNothing(MobCategory.MISC).noSave().sized(0.6f, 1.8f));
	public static final EntityType<Animal> COW = animal("cow", 0.9f, 1.4f);
	public static final EntityType<Animal> PIG = animal("pig", 0.9f, 0.9f);
	public static final EntityType<Animal> SHEEP = animal("sheep", 0.9f, 1.3f);
	public static final EntityType<Animal> CHICKEN = animal("chicken", 0.4f, 0.7f);
	public static final EntityType<Animal> RABBIT = animal("rabbit", 0.4f, 0.5f);
	public static final EntityType<Monster> ZOMBIE = monster("zombie", 0.6f, 1.95f);
	public static final EntityType<Monster> SKELETON = monster("skeleton", 0.6f, 1.99f);
	public static final EntityType<Monster> CREEPER = monster("creeper", 0.6f, 1.7f);
	public static final EntityType<Monster> SPIDER = monster("spider", 1.4f, 0.9f);
	public static final EntityType<Monster> BLAZE = monster("blaze", 0.6f, 1.8f);
	public static final EntityType<Monster> ENDERMAN = monster("enderman", 0.6f, 2.9f);
	public static final EntityType<Monster> SLIME = monster("slime", 1.0f, 1.0f);
	public static final EntityType<Monster> WITCH = monster("witch", 0.6f, 1.95f);

	private final EntityFactory<T> factory;
	private final MobCategory category;
	private final float width;
	private final float height;
	private String descriptionId;
	private boolean serialize = true;

	public EntityType(EntityFactory<T> factory, MobCategory category, float width, float height) {
		this.factory = factory;
		this.category = category;
		this.width = width;
		this.height = height;
	}

	private static EntityType<Animal> animal(String name, float width, float height) {
		// Each vanilla animal class, such as Cow or Pig, is replaced here by an anonymous Animal
		// with no goals of its own.
		return register(name, Builder.<Animal>of((type, level) -> new Animal(type, level) {
		}, MobCategory.CREATURE).sized(width, height));
	}

	private static EntityType<Monster> monster(String name, float width, float height) {
		// Likewise, each monster is an anonymous Monster without the attack and wander goals of
		// its vanilla class.
		return register(name, Builder.<Monster>of((type, level) -> new Monster(type, level) {
		}, MobCategory.MONSTER).sized(width, height));
	}

	private static <T extends Entity> EntityType<T> register(String name, Builder<T> builder) {
		EntityType<T> type = builder.build(name);
		BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.withDefaultNamespace(name), type);
		return type;
	}

	public T create(Level level) {
		return factory == null ? null : factory.create(this, level);
	}

	/** Creates the entity standing on the bottom centre of the block and adds it to the level. */
	public T spawn(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos, MobSpawnType reason) {
		T entity = create(level);
		if (entity != null) {
			// Yaw is always 0 here and the mob is never finalized, while vanilla's spawn picks a
			// random yaw and calls finalizeSpawn on mobs.
			entity.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
			level.addFreshEntity(entity);
		}
		return entity;
	}

	/** The type named by the "id" of an entity tag. */
	public static java.util.Optional<EntityType<?>> by(net.minecraft.nbt.CompoundTag tag) {
		return BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.tryParse(tag.getString("id")));
	}

	public static ResourceLocation getKey(EntityType<?> type) {
		return BuiltInRegistries.ENTITY_TYPE.getKey(type);
	}

	/** Whether entities of this type are saved (players are not: they save apart). */
	public boolean canSerialize() {
		return serialize;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	public String getDescriptionId() {
		if (descriptionId == null) {
			ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
			descriptionId = "entity." + id.getNamespace() + "." + id.getPath().replace('/', '.');
		}
		return descriptionId;
	}

	public Component getDescription() {
		return Component.translatable(getDescriptionId());
	}

	@Override
	public String toString() {
		ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
		return id == null ? super.toString() : id.toString();
	}

	@FunctionalInterface
	public interface EntityFactory<T extends Entity> {
		T create(EntityType<T> type, Level level);
	}

	public static final class Builder<T extends Entity> {
		private final EntityFactory<T> factory;
		private final MobCategory category;
		private float width = 0.6f;
		private float height = 1.8f;
		private boolean serialize = true;

		private Builder(EntityFactory<T> factory, MobCategory category) {
			this.factory = factory;
			this.category = category;
		}

		public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
			return new Builder<>(factory, category);
		}

		public static <T extends Entity> Builder<T> createNothing(MobCategory category) {
			return new Builder<>(null, category);
		}

		public Builder<T> noSave() {
			this.serialize = false;
			return this;
		}

		public Builder<T> sized(float width, float height) {
			this.width = width;
			this.height = height;
			return this;
		}

		public EntityType<T> build(String name) {
			EntityType<T> type = new EntityType<>(factory, category, width, height);
			type.serialize = serialize;
			return type;
		}
	}
}
