/*
 * Keeps queue-length counters per skill and per media label. incrementCount creates a skill's map
 * on first use and seeds zeros for seven labels: three chat variants, email, social, cases and
 * sms. The video label is not seeded. Chat counters use the key mediatype*1000 plus a normalized
 * subtype; other media use the plain code. decrementCount only changes skills that already have a
 * map.
 */
package com.syratec.acd.model;

import com.syratec.text.common.SubMediaType;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Stats {

	// Map<Skill Id, Map<media type label, queue length>>
	private Map<Long, Map<String, Integer>> totalBySkillByMediatype = new ConcurrentHashMap<Long, Map<String, Integer>>();
	/**
	 * Written only in the static initializer and read afterwards. Codes 1001 to 1003 are the
	 * composite chat keys built in incrementCount and decrementCount.
	 */
	private static final Map<Integer, String> mediaTypeCode2MediaTypeLabel = new HashMap<Integer, String>();

	static {
		mediaTypeCode2MediaTypeLabel.put(1001, "chatsInQueue");
		mediaTypeCode2MediaTypeLabel.put(1002, "proactiveChatsInQueue");
		mediaTypeCode2MediaTypeLabel.put(1003, "previewChatsInQueue");
		mediaTypeCode2MediaTypeLabel.put(2, "emailsInQueue");
		mediaTypeCode2MediaTypeLabel.put(3, "socialsInQueue");
		mediaTypeCode2MediaTypeLabel.put(6, "casesInQueue");
		mediaTypeCode2MediaTypeLabel.put(7, "smsInQueue");
		mediaTypeCode2MediaTypeLabel.put(1, "videosInQueue");
	}

	void incrementCount(final Long skillId, int mediatype, int subMediatype) {

		// computeIfAbsent runs atomically on this ConcurrentHashMap, so concurrent first
		// increments for a new skill end up sharing one seeded map.
		Map<String, Integer> entry = this.totalBySkillByMediatype.computeIfAbsent(skillId, id -> {
			Map<String, Integer> element = new ConcurrentHashMap<String, Integer>();
			element.put(mediaTypeCode2MediaTypeLabel.get(1001), 0);
			element.put(mediaTypeCode2MediaTypeLabel.get(1002), 0);
			element.put(mediaTypeCode2MediaTypeLabel.get(1003), 0);

			element.put(mediaTypeCode2MediaTypeLabel.get(2), 0);
			element.put(mediaTypeCode2MediaTypeLabel.get(3), 0);
			element.put(mediaTypeCode2MediaTypeLabel.get(6), 0);
			element.put(mediaTypeCode2MediaTypeLabel.get(7), 0);
			return element;
		});

		// Chat should be considered to be non proactive unless submediatype is
		// proactive or preview

		subMediatype = (subMediatype != SubMediaType.PROACTIVE_CHAT.getId()
			&& subMediatype != SubMediaType.PREVIEW_CHAT.getId())
				? 1
				: subMediatype;

		// Once normalized, a chat whose subtype is neither proactive nor preview gets the key chat
		// code times 1000 plus 1, for example 1001, chatsInQueue, when that product lands there. A
		// code missing from the label map yields a null key, which the ConcurrentHashMap seeded
		// above rejects.
		String key = (mediatype == MediaType.MEDIA_TYPE_CHAT)
				? mediaTypeCode2MediaTypeLabel.get(mediatype * 1000 + subMediatype)
				: mediaTypeCode2MediaTypeLabel.get(mediatype);

		// merge adds atomically and starts at 1 for a label that was never seeded, such as the
		// video one.
		entry.merge(key, 1, Integer::sum);
	}

	void decrementCount(final Long skillId, int mediatype, int subMediatype) {

		// A decrement for a skill that was never incremented is dropped. Nothing floors the
		// counts, so repeated decrements can go below zero.
		Map<String, Integer> entry = totalBySkillByMediatype.get(skillId);

		if (entry != null) {

			// Chat should be considered to be non proactive unless submediatype is
			// proactive or preview
			subMediatype = (subMediatype != SubMediaType.PROACTIVE_CHAT.getId()
				&& subMediatype != SubMediaType.PREVIEW_CHAT.getId())
					? 1
					: subMediatype;

			String key = (mediatype == MediaType.MEDIA_TYPE_CHAT)
					? mediaTypeCode2MediaTypeLabel.get(mediatype * 1000 + subMediatype)
					: mediaTypeCode2MediaTypeLabel.get(mediatype);

			entry.merge(key, -1, Integer::sum);
		}

	}

	public Map<Long, Map<String, Integer>> getTotalBySkillByMediatype() {
		return totalBySkillByMediatype;
	}

	public void setTotalBySkillByMediatype(Map<Long, Map<String, Integer>> totalBySkillByMediatype) {
		this.totalBySkillByMediatype = totalBySkillByMediatype;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Stats [totalBySkillByMediatype=");
		builder.append(totalBySkillByMediatype);
		builder.append("]");
		return builder.toString();
	}

}
