// Stand-in for NeoForge's AttachmentHolder: the attachment map that entities, block entities and
// levels carry, saved through each type's codec.
package net.neoforged.neoforge.attachment;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public abstract class AttachmentHolder implements IAttachmentHolder {
	private final Map<AttachmentType<?>, Object> attachments = new IdentityHashMap<>();

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getData(AttachmentType<T> type) {
		return (T) attachments.computeIfAbsent(type, AttachmentType::createDefault);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T setData(AttachmentType<T> type, T data) {
		return (T) attachments.put(type, data);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T removeData(AttachmentType<T> type) {
		return (T) attachments.remove(type);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getExistingDataOrNull(AttachmentType<T> type) {
		return (T) attachments.get(type);
	}

	@Override
	public boolean hasData(AttachmentType<?> type) {
		return attachments.containsKey(type);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	protected void deserializeAttachments(CompoundTag tag) {
		for (String key : tag.getAllKeys()) {
			// A key that names no registered type, or a type without a codec, is skipped silently
			// here, while NeoForge logs such an entry as an error before skipping it.
			AttachmentType type = NeoForgeRegistries.ATTACHMENT_TYPES.get(ResourceLocation.parse(key));
			if (type != null && type.codec() != null) {
				attachments.put(type, type.codec().decode(tag.get(key)));
			}
		}
	}
}
