// Stand-in for Minecraft's CreativeModeTab: a creative inventory tab.
package net.minecraft.world.item;

public class CreativeModeTab {
	private final net.minecraft.network.chat.Component displayName;
	private final java.util.function.Supplier<ItemStack> iconGenerator;
	private final DisplayItemsGenerator displayItemsGenerator;
	private java.util.List<ItemStack> displayItems = java.util.List.of();

	private CreativeModeTab(Builder builder) {
		this.displayName = builder.displayName;
		this.iconGenerator = builder.iconGenerator;
		this.displayItemsGenerator = builder.displayItemsGenerator;
	}

	public static Builder builder() {
		return new Builder();
	}

	public net.minecraft.network.chat.Component getDisplayName() {
		return displayName;
	}

	/** Fills the tab (as opening the creative inventory does). */
	public void buildContents(ItemDisplayParameters parameters) {
		java.util.List<ItemStack> items = new java.util.ArrayList<>();
		// Output here takes only a stack, so every item goes into this one list; Minecraft's
		// Output also takes a TabVisibility and keeps separate parent-tab and search-tab sets.
		displayItemsGenerator.accept(parameters, items::add);
		net.neoforged.fml.ModLoader.postModEvent(new net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent(this, items));
		displayItems = java.util.List.copyOf(items);
	}

	public java.util.Collection<ItemStack> getDisplayItems() {
		return displayItems;
	}

	/** Where a tab's item shows: in the tab, in the search tab, or both. */
	public enum TabVisibility {
		PARENT_AND_SEARCH_TABS, PARENT_TAB_ONLY, SEARCH_TAB_ONLY
	}

	public record ItemDisplayParameters(boolean hasPermissions, net.minecraft.core.HolderLookup.Provider holders) {
	}

	@FunctionalInterface
	public interface Output {
		void accept(ItemStack stack);
	}

	@FunctionalInterface
	public interface DisplayItemsGenerator {
		void accept(ItemDisplayParameters parameters, Output output);
	}

	public static class Builder {
		private net.minecraft.network.chat.Component displayName = net.minecraft.network.chat.Component.empty();
		private java.util.function.Supplier<ItemStack> iconGenerator = () -> ItemStack.EMPTY;
		private DisplayItemsGenerator displayItemsGenerator = (parameters, output) -> {
		};

		public Builder title(net.minecraft.network.chat.Component title) {
			this.displayName = title;
			return this;
		}

		public Builder icon(java.util.function.Supplier<ItemStack> icon) {
			this.iconGenerator = icon;
			return this;
		}

		public Builder displayItems(DisplayItemsGenerator generator) {
			this.displayItemsGenerator = generator;
			return this;
		}

		public CreativeModeTab build() {
			return new CreativeModeTab(this);
		}
	}
}
