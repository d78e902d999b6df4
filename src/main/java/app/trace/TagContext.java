package app.trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.internal.Utils;

/**
 * {@code TagContext} 是不可变的条目列表（最多 32 个）。
 */
public abstract class TagContext {

	TagContext() {
	}

	public abstract List<Object> getTags();

	/**
	 * 创建 {@link TagContextBuilder} builder 用于创建 {@code TagContext}.
	 *
	 * @return 新的 {@link TagContextBuilder} 
	 */
	public static TagContextBuilder builder() {
		return new TagContextBuilder(TagContextBuilder.EMPTY);
	}

	private static TagContext fromList(List<Object> tags) {
		// More than 32 entries fails here. The list is wrapped read-only, so the context cannot
		// change after creation.
		Utils.checkArgument(tags.size() <= 32, "Invalid size");
		return new TagContextImpl(Collections.unmodifiableList(tags));
	}

	/**
	 * 基于已存在的 {@link TagContext} 构建新的 {@code TagContext}。
	 */
	public static final class TagContextBuilder {

		/**
		 * 空的 {@code TagContext}.
		 */
		private static final TagContext EMPTY = fromList(Collections.emptyList());

		private final TagContext parent;
		private ArrayList<Object> tags;

		/**
		 * 构造 TagContextBuilder 
		 *
		 * @param parent 存在的 {@link TagContext}
		 */
		private TagContextBuilder(TagContext parent) {
			Utils.checkNotNull(parent, "parent");
			this.parent = parent;
			this.tags = null;
		}

		/**
		 * 创建新的 {@link TagContext}.
		 *
		 * @return 新的 {@link TagContext}.
		 */
		public TagContext build() {
			// With no tags added, the parent itself is returned rather than a copy. So builder()
			// with no changes yields the shared EMPTY.
			if (tags == null) {
				return parent;
			}
			return fromList(tags);
		}
	}

}
