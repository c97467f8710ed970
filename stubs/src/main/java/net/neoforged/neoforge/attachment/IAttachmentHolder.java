// Stand-in for NeoForge's IAttachmentHolder: get, set and remove attached data by type.
package net.neoforged.neoforge.attachment;

import java.util.function.Supplier;

public interface IAttachmentHolder {
	<T> T getData(AttachmentType<T> type);

	<T> T setData(AttachmentType<T> type, T data);

	<T> T removeData(AttachmentType<T> type);

	<T> T getExistingDataOrNull(AttachmentType<T> type);

	boolean hasData(AttachmentType<?> type);

	default <T> T getData(Supplier<AttachmentType<T>> type) {
		return getData(type.get());
	}

	default <T> T setData(Supplier<AttachmentType<T>> type, T data) {
		return setData(type.get(), data);
	}

	default <T> T removeData(Supplier<AttachmentType<T>> type) {
		return removeData(type.get());
	}

	default <T> T getExistingDataOrNull(Supplier<AttachmentType<T>> type) {
		return getExistingDataOrNull(type.get());
	}

	default boolean hasData(Supplier<? extends AttachmentType<?>> type) {
		return hasData(type.get());
	}
}
