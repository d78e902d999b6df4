/*
 * TagContext backed by the list passed in; getTags returns that same list object, so changes to
 * the list show through.
 */
package app.trace;

import java.util.List;

/**
 * {@link TagContext} over a fixed list of tags.
 */
final class TagContextImpl extends TagContext {

	private final List<Object> tags;

	TagContextImpl(List<Object> tags) {
		this.tags = tags;
	}

	@Override
	public List<Object> getTags() {
		return tags;
	}
}
