/*
 * Builds an influencer graph from social-network posts stored in Elasticsearch, using one
 * transport client and an "index/type" collection string. getParents ranks users by a terms
 * aggregation on user_id_s. getChildren chains several searches. It first finds the parents' post
 * ids, then the users replying to them, then the parents' own replies. Finally it fetches full
 * data for every user those edges reach. Every search goes through createFilter for its query and
 * getNodes for the nested aggregations, and getTopNNodes clamps the limit and normalises scores.
 * getChildren mutates the caller's InfluencerCriteria between steps, so the order of the setter
 * calls decides what each search matches, and the caller sees the last state afterwards.
 */
package com.renririx.DOM.driver;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.ExistsQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.range.InternalRange;
import org.elasticsearch.search.aggregations.bucket.range.RangeBuilder;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsBuilder;
import org.elasticsearch.search.aggregations.metrics.sum.InternalSum;
import org.elasticsearch.search.aggregations.metrics.sum.SumBuilder;

public class InfluencerDriver {

	/**
	 * Split on "/" into index name and document type by searchPosts and getNodes; setCollection
	 * falls back to this value when given one without a slash.
	 */
	public static final String DEFAULT_COLLECTION = "social_network_data/record";

	public static final Integer DEFAULT_NODE_LIMIT = 10;
	public static final Integer MAX_NODE_LIMIT = 100;
	public static final Integer DEFAULT_EDGE_LIMIT = 10;
	public static final Integer MAX_EDGE_LIMIT = 100;
	/**
	 * Final ceiling for child queries in getTopNNodes. Out-of-range limits are first replaced by
	 * MAX_NODE_LIMIT * MAX_EDGE_LIMIT (10000) and then cut down to this 250.
	 */
	public static final Integer EXTRA_MAX_EDGE_LIMIT = 250;
	/**
	 * Bucket size of the posts terms aggregation, so each searchPosts call yields at most 1000
	 * post ids.
	 */
	public static final Integer POST_LIMIT = 1000;
	public static final Integer LIKE_DATA_LIMIT = MAX_EDGE_LIMIT;

	/**
	 * Splits the sentiment range aggregations into three buckets, with range "from" bounds
	 * inclusive and "to" bounds exclusive. A score of -1.0 falls in neutral, 0.5 in neutral, 1.0
	 * in positive and -1.5 in negative.
	 */
	private static final Double SENTIMENT_THRESHOLD = 1D;
	private static final String POSITIVE = "positive";
	private static final String NEUTRAL = "neutral";
	private static final String NEGATIVE = "negative";
	/**
	 * Names every reaction sum sub-aggregation; getNodes recognises those aggregations by this
	 * prefix and strips it to get the reaction name, e.g. "reaction_like" becomes "like".
	 */
	private static final String REACTION_PREFIX = "reaction_";
	private static final String LIKE = "like";
	/**
	 * Milliseconds passed to TimeValue, giving each search a 60-second timeout.
	 */
	private static final Long QUERY_TIMEOUT = 60000L;

	private TransportClient client;
	private String collection;

	/**
	 * Connects to a single node of the named cluster. The collection string is stored as given
	 * here, without the slash check that setCollection applies.
	 */
	public InfluencerDriver(String host, Integer port, String clusterName, String collection)
			throws UnknownHostException {
		Settings settings = Settings.builder().put("cluster.name", clusterName).build();
		this.client = TransportClient.builder().settings(settings).build();
		try {
			this.client.addTransportAddress(new InetSocketTransportAddress(InetAddress.getByName(host), port));
		} catch (UnknownHostException e) {
			this.client.close();
			throw e;
		}
		this.collection = collection;
	}

	/**
	 * Releases the transport client; no further searches can run on this driver afterwards.
	 */
	public void close() {
		this.client.close();
	}

	public String getCollection() {
		return collection;
	}

	/**
	 * Replaces a null or slash-less value with DEFAULT_COLLECTION. For example "posts" becomes
	 * "social_network_data/record", while "posts/record" is kept as is.
	 */
	public void setCollection(String collection) {
		if (collection == null || !collection.contains("/"))
			collection = DEFAULT_COLLECTION;
		this.collection = collection;
	}

	/**
	 * Returns the top users as plain nodes, with no edges. Passing isChild false makes
	 * getTopNNodes clamp the limit to the node range, 10 by default and 100 at most. The returned
	 * excludeIds keeps the ranked order and is meant to come back as the parent list of
	 * getChildren.
	 */
	public InfluencerResponse getParents(Integer limit, String origin, InfluencerCriteria criteria, Boolean byScore) {
		Map<String, Node> nodeMap = this.getTopNNodes(limit, origin, criteria, byScore, false);
		List<String> excludeIds = new ArrayList<String>(nodeMap.keySet());
		List<Node> nodes = new ArrayList<Node>();
		Map<String, Set<String>> fanpageMap = new LinkedHashMap<String, Set<String>>();
		for (Node node : nodeMap.values()) {
			nodes.add(node);

			// Node ids are unique map keys, so each id receives a fresh set filled from its node's
			// fanpage counters.
			Set<String> fanpages;
			if (!fanpageMap.containsKey(node.getId()))
				fanpages = new LinkedHashSet<String>();
			else
				fanpages = fanpageMap.get(node.getId());
			fanpages.addAll(this.toFanpagesMap(node.getFanpages()).keySet());
			fanpageMap.put(node.getId(), fanpages);
		}

		return new InfluencerResponse(nodes, null, excludeIds, null, fanpageMap);
	}

	/**
	 * Builds edges between the given parents and the users linked to them through reply posts,
	 * then loads full node data for the linked users. excludeIds both names the parents and keeps
	 * them out of the returned node list.
	 */
	public InfluencerResponse getChildren(List<String> excludeIds, Integer limit, String origin,
			InfluencerCriteria criteria, Boolean byScore) {
		Map<String, Edge> edgesMap = new LinkedHashMap<String, Edge>();
		Map<String, Node> inNodeMap = new LinkedHashMap<String, Node>();

		if (excludeIds == null)
			excludeIds = new ArrayList<String>();
		// Copied so the criteria hold their own list; excludeIds itself is never modified here.
		List<String> parentIds = new ArrayList<String>(excludeIds);

		if (limit != null && parentIds != null && !parentIds.isEmpty()) {
			// The per-parent limit is scaled by the number of parents, e.g. limit 10 with 3
			// parents asks for 30 children. getTopNNodes then caps the child limit at
			// EXTRA_MAX_EDGE_LIMIT (250). A null limit is left for getTopNNodes' default.
			limit = limit * parentIds.size();
		}

		// Step 1: collect up to POST_LIMIT post ids written by the parents and flagged is_parent_b
		// true.
		criteria.setUserIds(parentIds);
		criteria.setIsParent(true);
		criteria.setIsChild(null);
		criteria.setPostIds(null);

		List<String> parentPostIds = this.searchPosts(origin, criteria);

		// Step 2: match child documents whose parent_s is one of those posts, grouped by author,
		// with a per-parent breakdown. If step 1 found no posts, no post filter is added and no
		// parent aggregation is requested. The nodes then carry empty parent maps and add nothing
		// below.
		criteria.setUserIds(null);
		criteria.setIsParent(null);
		criteria.setIsChild(true);
		criteria.setParentPostIds(parentPostIds);

		Map<String, Node> outNodeMap = this.getTopNNodes(limit, origin, criteria, byScore, true);

		for (Map.Entry<String, Node> entry : outNodeMap.entrySet()) {
			String userId = entry.getKey();
			Node node = entry.getValue();

			// Each of these maps is keyed by the parent user id taken from parent_user_id_s in the
			// author's documents.
			Map<String, List<ThingCounter>> parentsWithSentimentCount = node.getParentsWithSentimentCount();
			Map<String, List<ThingCounter>> parentsWithActionCount = node.getParentsWithActionCount();
			Map<String, Double> parentsWithScore = node.getParentsWithScore();

			if (parentsWithSentimentCount == null || parentsWithActionCount == null)
				continue;

			for (Map.Entry<String, List<ThingCounter>> entry2 : parentsWithSentimentCount.entrySet()) {
				String key = entry2.getKey();
				List<ThingCounter> value = entry2.getValue();

				List<ThingCounter> actions = null;
				if (parentsWithActionCount.containsKey(key)) {
					actions = parentsWithActionCount.get(key);
				} else {
					actions = new ArrayList<ThingCounter>();
				}

				Double score = null;
				if (parentsWithScore.containsKey(key)) {
					score = parentsWithScore.get(key);
				} else {
					score = 0D;
				}

				// Edge ids join child and parent, e.g. "tw_1" to "tw_9" gives "tw_1_tw_9". The
				// first edge built for an id is kept and later ones are skipped.
				String edgeId = userId + "_" + key;
				if (!edgesMap.containsKey(edgeId)) {
					Edge edge = new Edge();
					edge.setFrom(userId);
					edge.setTo(key);
					edge.setSource(node.getSource());
					edge.setFanpages(node.getFanpages());
					edge.setActions(actions);
					edge.setSentiment_count(value);
					edge.setEdge_score(score);
					edgesMap.put(edgeId, edge);
				}

				// Parents outside excludeIds are reserved with a null node, to be filled by the
				// final lookup or dropped.
				if (!excludeIds.contains(key) && !inNodeMap.containsKey(key))
					inNodeMap.put(key, null);
			}

			// A user with no parent data at all produces no node, even though it was returned by
			// the search.
			if (parentsWithSentimentCount.isEmpty() && parentsWithActionCount.isEmpty() && parentsWithScore.isEmpty())
				continue;

			if (!excludeIds.contains(userId) && !inNodeMap.containsKey(userId))
				inNodeMap.put(userId, node);
		}

		// Step 3: collect reply posts (is_child_b true) written by the parents themselves.
		// parentPostIds is cleared so createFilter does not fall into its parent_s branch.
		criteria.setUserIds(parentIds);
		criteria.setIsParent(null);
		criteria.setIsChild(true);
		criteria.setPostIds(null);
		criteria.setParentPostIds(null);

		List<String> childPostIds = this.searchPosts(origin, criteria);

		// Step 4: aggregate those posts by id. Their authors are the parents, so the parent
		// breakdown yields edges from each parent to the users it replied to. Those users become
		// placeholders, while the parents stay excluded.
		criteria.setUserIds(null);
		criteria.setIsParent(null);
		criteria.setIsChild(true);
		criteria.setPostIds(childPostIds);

		outNodeMap = this.getTopNNodes(limit, origin, criteria, byScore, true);

		for (Map.Entry<String, Node> entry : outNodeMap.entrySet()) {
			String userId = entry.getKey();
			Node node = entry.getValue();

			Map<String, List<ThingCounter>> parentsWithSentimentCount = node.getParentsWithSentimentCount();
			Map<String, List<ThingCounter>> parentsWithActionCount = node.getParentsWithActionCount();
			Map<String, Double> parentsWithScore = node.getParentsWithScore();

			if (parentsWithSentimentCount == null || parentsWithActionCount == null)
				continue;

			for (Map.Entry<String, List<ThingCounter>> entry2 : parentsWithSentimentCount.entrySet()) {
				String key = entry2.getKey();
				List<ThingCounter> value = entry2.getValue();

				List<ThingCounter> actions = null;
				if (parentsWithActionCount.containsKey(key)) {
					actions = parentsWithActionCount.get(key);
				} else {
					actions = new ArrayList<ThingCounter>();
				}

				Double score = null;
				if (parentsWithScore.containsKey(key)) {
					score = parentsWithScore.get(key);
				} else {
					score = 0D;
				}

				String edgeId = userId + "_" + key;
				if (!edgesMap.containsKey(edgeId)) {
					Edge edge = new Edge();
					edge.setFrom(userId);
					edge.setTo(key);
					edge.setSource(node.getSource());
					edge.setFanpages(node.getFanpages());
					edge.setActions(actions);
					edge.setSentiment_count(value);
					edge.setEdge_score(score);
					edgesMap.put(edgeId, edge);
				}

				if (!excludeIds.contains(key) && !inNodeMap.containsKey(key))
					inNodeMap.put(key, null);
			}

			if (parentsWithSentimentCount.isEmpty() && parentsWithActionCount.isEmpty() && parentsWithScore.isEmpty())
				continue;

			if (!excludeIds.contains(userId) && !inNodeMap.containsKey(userId))
				inNodeMap.put(userId, node);
		}

		// Final lookup of every collected id with no parent/child flags. isChild is null, so
		// getNodes requests no parent breakdown. The limit is still the clamped child limit, so
		// when more ids are collected than the limit allows, some placeholders stay null.
		if (inNodeMap != null && !inNodeMap.isEmpty()) {
			criteria.setUserIds(new ArrayList<String>(inNodeMap.keySet()));
			criteria.setIsParent(null);
			criteria.setIsChild(null);
			criteria.setPostIds(null);

			outNodeMap = this.getTopNNodes(limit, origin, criteria, byScore, true);
			for (Map.Entry<String, Node> entry : outNodeMap.entrySet()) {
				String userId = entry.getKey();
				Node node = entry.getValue();

				// Overwrites both placeholders and the child nodes found earlier with the freshly
				// aggregated ones.
				if (!excludeIds.contains(userId))
					inNodeMap.put(userId, node);
			}
		}

		// Divides every edge score by the edge count; three edges scored 6, 3 and 0 become 2, 1
		// and 0.
		for (Map.Entry<String, Edge> entry : edgesMap.entrySet()) {
			String id = entry.getKey();
			Edge edge = entry.getValue();

			Double edgeScore = edge.getEdge_score();

			Double norm_edge_score;
			if (edgeScore != null) {
				norm_edge_score = edgeScore / edgesMap.size();
			} else {
				norm_edge_score = 0D;
			}
			edge.setNorm_edge_score(norm_edge_score);
			edgesMap.put(id, edge);
		}

		// Drops placeholders that the final lookup never filled.
		Map<String, Node> newInNodeMap = new LinkedHashMap<String, Node>();
		for (Map.Entry<String, Node> entry : inNodeMap.entrySet()) {
			String key = entry.getKey();
			Node node = entry.getValue();
			if (node != null)
				newInNodeMap.put(key, node);
		}

		// Recomputes the normalised score against the final node count, replacing the value
		// getTopNNodes set. A score of 40 among 4 nodes becomes 10.
		for (Map.Entry<String, Node> entry : newInNodeMap.entrySet()) {
			String id = entry.getKey();
			Node node = entry.getValue();

			Double nodeScore = node.getNode_score();

			Double norm_node_score;
			if (nodeScore != null) {
				norm_node_score = nodeScore / newInNodeMap.size();
			} else {
				norm_node_score = 0D;
			}
			node.setNorm_node_score(norm_node_score);
			newInNodeMap.put(id, node);
		}

		// Fanpage ids per returned node, in the descending-count order getNodes gave them.
		Map<String, Set<String>> fanpageMap = new LinkedHashMap<String, Set<String>>();
		for (Map.Entry<String, Node> entry : newInNodeMap.entrySet()) {
			String id = entry.getKey();
			Node node = entry.getValue();

			Set<String> fanpages;
			if (!fanpageMap.containsKey(id))
				fanpages = new LinkedHashSet<String>();
			else
				fanpages = fanpageMap.get(id);
			fanpages.addAll(this.toFanpagesMap(node.getFanpages()).keySet());
			fanpageMap.put(id, fanpages);
		}

		// Nodes slot is null; linked users travel in the fourth slot and edges in the second.
		return new InfluencerResponse(null, edgesMap.values(), excludeIds, newInNodeMap.values(), fanpageMap);
	}

	/**
	 * Returns distinct post ids matching the filter. Only the terms aggregation on "id" is read,
	 * because setSize(0) asks for no hits.
	 */
	private List<String> searchPosts(String origin, InfluencerCriteria criteria) {
		List<String> postIds = new ArrayList<String>();

		QueryBuilder query = this.createFilter(origin, criteria);

		// "social_network_data/record" gives index "social_network_data" and type "record". A
		// string without a slash leaves the type empty.
		List<String> collectionArr = new ArrayList<String>(Arrays.asList(this.collection.split("/")));
		String indexName = "";
		if (collectionArr.size() > 0)
			indexName = collectionArr.get(0);

		String docType = "";
		if (collectionArr.size() > 1)
			docType = collectionArr.get(1);

		AggregationBuilder postAgg = AggregationBuilders.terms("posts");
		((TermsBuilder) postAgg).field("id");
		((TermsBuilder) postAgg).size(POST_LIMIT);

		SearchResponse searchResponse = client.prepareSearch(indexName).setTypes(docType).setQuery(query)
				.addAggregation(postAgg).setSize(0).setTimeout(new TimeValue(QUERY_TIMEOUT)).execute().actionGet();

		Terms postResult = (Terms) searchResponse.getAggregations().get("posts");
		for (Terms.Bucket b : postResult.getBuckets()) {
			String postId = b.getKeyAsString();

			if (!postIds.contains(postId))
				postIds.add(postId);
		}

		return postIds;
	}

	/**
	 * Clamps the limit, runs getNodes and sets each node's normalised score. For child queries:
	 * null becomes 10, 0 to 100 is kept, and anything negative or above 100 becomes 10000 and then
	 * 250. For example, getChildren with 10 per parent and 20 parents asks for 200, which ends at
	 * 250. For parent queries: null becomes 10, and negative or above 100 becomes 100.
	 */
	public Map<String, Node> getTopNNodes(Integer limit, String origin, InfluencerCriteria criteria, Boolean byScore,
			Boolean isChild) {
		Map<String, Node> nodes = new LinkedHashMap<String, Node>();

		if (isChild) {
			if (limit == null)
				limit = DEFAULT_EDGE_LIMIT;
			else if (limit < 0 || limit > MAX_EDGE_LIMIT)
				limit = MAX_NODE_LIMIT * MAX_EDGE_LIMIT;

			if (limit > EXTRA_MAX_EDGE_LIMIT)
				limit = EXTRA_MAX_EDGE_LIMIT;
		} else {
			if (limit == null)
				limit = DEFAULT_NODE_LIMIT;
			else if (limit < 0 || limit > MAX_NODE_LIMIT)
				limit = MAX_NODE_LIMIT;
		}

		// Any failure, including a search error or timeout, is printed to stdout and swallowed, so
		// the caller receives whatever was collected, usually an empty map.
		try {
			Map<String, Node> inNodeMap = this.getNodes(limit, origin, criteria, byScore);
			for (Map.Entry<String, Node> entry : inNodeMap.entrySet()) {
				String id = entry.getKey();
				Node node = entry.getValue();

				// Scores 50, 30 and 20 across 3 nodes normalise to about 16.67, 10 and 6.67.
				Double nodeScore = node.getNode_score();

				Double norm_node_score;
				if (nodeScore != null) {
					norm_node_score = nodeScore / inNodeMap.size();
				} else {
					norm_node_score = 0D;
				}
				node.setNorm_node_score(norm_node_score);

				if (!nodes.containsKey(id))
					nodes.put(id, node);
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}

		return nodes;
	}

	/**
	 * Runs one search with a terms aggregation on user_id_s and turns each user bucket, with its
	 * sub-aggregations, into a Node. Nodes are keyed by user id in bucket order, so the map keeps
	 * the ranking.
	 */
	private Map<String, Node> getNodes(Integer limit, String origin, InfluencerCriteria criteria, Boolean byScore) {
		Map<String, Node> nodes = new LinkedHashMap<String, Node>();

		QueryBuilder query = this.createFilter(origin, criteria);

		String categoriesField = null;
		String wordsField = null;
		String sentimentField = null;

		// Equivalent to origin being non-null and non-empty. An origin such as "abc" selects
		// "abc_final_sentiment_score_f" for the sentiment ranges.
		if (origin != null && (origin == null || !origin.isEmpty())) {
			sentimentField = origin + "_final_sentiment_score_f";
			categoriesField = origin + "_final_categories_ss";
			wordsField = origin + "_words_ss";
		} else {
			sentimentField = "dom_sentiment_score_f";
			categoriesField = "dom_categories_ss";
			wordsField = "words_ss";
		}

		AggregationBuilder influencerAgg = AggregationBuilders.terms("influencers");
		((TermsBuilder) influencerAgg).field("user_id_s");

		// With byScore, users are ranked by summed engagement_score_l, highest first. Otherwise
		// the terms aggregation keeps its default order by document count.
		if (byScore)
			((TermsBuilder) influencerAgg).order(Terms.Order.aggregation("node_score", false));

		((TermsBuilder) influencerAgg).size(limit);

		if (byScore) {
			SumBuilder nodeScoreAgg = AggregationBuilders.sum("node_score").field("engagement_score_l");
			influencerAgg.subAggregation(nodeScoreAgg);
		}

		List<String> userIds = criteria.getUserIds();

		Boolean isParent = criteria.getIsParent();

		Boolean isChild = criteria.getIsChild();
		List<String> postIds = criteria.getPostIds();
		List<String> parentPostIds = criteria.getParentPostIds();
		// A parent breakdown is only useful when restricted child documents are being aggregated:
		// isChild is true, some post or parent-post ids are set, and no user ids are set.
		boolean isParentAggable = (isChild != null && isChild) && ((postIds != null && !postIds.isEmpty())
				|| (parentPostIds != null && !parentPostIds.isEmpty()));

		// Per user, counts documents by parent_user_id_s. Each parent bucket carries the sentiment
		// ranges, the action terms and, with byScore, the summed engagement, which become the edge
		// data in getChildren.
		if ((userIds == null || userIds.isEmpty()) && isParentAggable) {
			AggregationBuilder parentAgg = AggregationBuilders.terms("parents");
			((TermsBuilder) parentAgg).field("parent_user_id_s");
			((TermsBuilder) parentAgg).size(limit);

			// Sentiment count
			AggregationBuilder parentSentimentCountAgg = AggregationBuilders.range("sentiment_count");
			((RangeBuilder) parentSentimentCountAgg).field(sentimentField);
			((RangeBuilder) parentSentimentCountAgg).addUnboundedTo(InfluencerDriver.NEGATIVE, -SENTIMENT_THRESHOLD);
			((RangeBuilder) parentSentimentCountAgg).addRange(InfluencerDriver.NEUTRAL, -SENTIMENT_THRESHOLD,
					SENTIMENT_THRESHOLD);
			((RangeBuilder) parentSentimentCountAgg).addUnboundedFrom(InfluencerDriver.POSITIVE, SENTIMENT_THRESHOLD);
			parentAgg.subAggregation(parentSentimentCountAgg);

			// Action count
			AggregationBuilder parentActionCountAgg = AggregationBuilders.terms("actions");
			((TermsBuilder) parentActionCountAgg).field("action_s");
			parentAgg.subAggregation(parentActionCountAgg);
			
			if (byScore) {
				SumBuilder parentNodeScoreAgg = AggregationBuilders.sum("node_score").field("engagement_score_l");
				parentAgg.subAggregation(parentNodeScoreAgg);
			}

			influencerAgg.subAggregation(parentAgg);
		}

		// Fanpage, action and reaction sub-aggregations are attached to every user bucket,
		// whatever the query kind.
		AggregationBuilder fanpagesAgg = AggregationBuilders.terms("fanpages");
		((TermsBuilder) fanpagesAgg).field("origin_accounts_ss");
		influencerAgg.subAggregation(fanpagesAgg);

		AggregationBuilder actionCountAgg = AggregationBuilders.terms("actions");
		((TermsBuilder) actionCountAgg).field("action_s");
		influencerAgg.subAggregation(actionCountAgg);

		// Each reaction sum is named with REACTION_PREFIX so the parsing loop below can pick them
		// out generically.
		SumBuilder reactionLikeCountAgg = AggregationBuilders.sum(InfluencerDriver.REACTION_PREFIX + "like");
		reactionLikeCountAgg.field("like_count_i");
		influencerAgg.subAggregation(reactionLikeCountAgg);

		SumBuilder reactionRetweetCountAgg = AggregationBuilders
				.sum(InfluencerDriver.REACTION_PREFIX + "retweet");
		reactionRetweetCountAgg.field("retweet_count_i");
		influencerAgg.subAggregation(reactionRetweetCountAgg);

		SumBuilder reactionCommentCountAgg = AggregationBuilders
				.sum(InfluencerDriver.REACTION_PREFIX + "comment");
		reactionCommentCountAgg.field("comment_count_i");
		influencerAgg.subAggregation(reactionCommentCountAgg);

		SumBuilder reactionShareCountAgg = AggregationBuilders
				.sum(InfluencerDriver.REACTION_PREFIX + "share");
		reactionShareCountAgg.field("share_count_i");
		influencerAgg.subAggregation(reactionShareCountAgg);

		SumBuilder reactionDislikeCountAgg = AggregationBuilders
				.sum(InfluencerDriver.REACTION_PREFIX + "dislike");
		reactionDislikeCountAgg.field("dislike_count_i");
		influencerAgg.subAggregation(reactionDislikeCountAgg);

		SumBuilder reactionFavoriteCountAgg = AggregationBuilders
				.sum(InfluencerDriver.REACTION_PREFIX + "favorite");
		reactionFavoriteCountAgg.field("favorite_count_i");
		influencerAgg.subAggregation(reactionFavoriteCountAgg);

		SumBuilder reactionLoveCountAgg = AggregationBuilders.sum(InfluencerDriver.REACTION_PREFIX + "love");
		reactionLoveCountAgg.field("love_count_i");
		influencerAgg.subAggregation(reactionLoveCountAgg);

		SumBuilder reactionHahaCountAgg = AggregationBuilders.sum(InfluencerDriver.REACTION_PREFIX + "haha");
		reactionHahaCountAgg.field("haha_count_i");
		influencerAgg.subAggregation(reactionHahaCountAgg);

		SumBuilder reactionWowCountAgg = AggregationBuilders.sum(InfluencerDriver.REACTION_PREFIX + "wow");
		reactionWowCountAgg.field("wow_count_i");
		influencerAgg.subAggregation(reactionWowCountAgg);

		SumBuilder reactionSadCountAgg = AggregationBuilders.sum(InfluencerDriver.REACTION_PREFIX + "sad");
		reactionSadCountAgg.field("sad_count_i");
		influencerAgg.subAggregation(reactionSadCountAgg);

		SumBuilder reactionAngryCountAgg = AggregationBuilders.sum(InfluencerDriver.REACTION_PREFIX + "angry");
		reactionAngryCountAgg.field("angry_count_i");
		influencerAgg.subAggregation(reactionAngryCountAgg);

		SumBuilder reactionVoteCountAgg = AggregationBuilders.sum(InfluencerDriver.REACTION_PREFIX + "vote");
		reactionVoteCountAgg.field("vote_score_i");
		influencerAgg.subAggregation(reactionVoteCountAgg);

		// Overall sentiment split for the user, using the same three buckets as the per-parent
		// breakdown.
		AggregationBuilder sentimentCountAgg = AggregationBuilders.range("sentiment_count");
		((RangeBuilder) sentimentCountAgg).field(sentimentField);
		((RangeBuilder) sentimentCountAgg).addUnboundedTo(InfluencerDriver.NEGATIVE, -SENTIMENT_THRESHOLD);
		((RangeBuilder) sentimentCountAgg).addRange(InfluencerDriver.NEUTRAL, -SENTIMENT_THRESHOLD,
				SENTIMENT_THRESHOLD);
		((RangeBuilder) sentimentCountAgg).addUnboundedFrom(InfluencerDriver.POSITIVE, SENTIMENT_THRESHOLD);
		influencerAgg.subAggregation(sentimentCountAgg);

		List<String> collectionArr = new ArrayList<String>(Arrays.asList(this.collection.split("/")));
		String indexName = "";
		if (collectionArr.size() > 0)
			indexName = collectionArr.get(0);

		String docType = "";
		if (collectionArr.size() > 1)
			docType = collectionArr.get(1);

		// setSize(0): only aggregations are returned, no documents.
		SearchResponse searchResponse = client.prepareSearch(indexName).setTypes(docType).setQuery(query)
				.addAggregation(influencerAgg).setSize(0).setTimeout(new TimeValue(QUERY_TIMEOUT)).execute()
				.actionGet();

		Terms influencerResult = (Terms) searchResponse.getAggregations().get("influencers");
		for (Terms.Bucket b : influencerResult.getBuckets()) {
			String userId = b.getKeyAsString();

			// The source is the text before the first underscore of the user id, e.g. "tw_123"
			// gives "tw". Ids without an underscore use criteria.getSource().
			String source = null;
			if (userId.contains("_"))
				source = userId.substring(0, userId.indexOf("_"));
			if (source == null)
				source = criteria.getSource();

			// Node score is the summed engagement with byScore, otherwise the user's document
			// count.
			Double nodeScore = null;
			if (byScore) {
				InternalSum sumAgg = b.getAggregations().get("node_score");
				nodeScore = sumAgg.getValue();
			} else {
				nodeScore = new Long(b.getDocCount()).doubleValue();
			}

			Map<String, Long> parentsMap = new LinkedHashMap<String, Long>();
			Map<String, List<ThingCounter>> parentsWithSentimentCountMap = new LinkedHashMap<String, List<ThingCounter>>();
			Map<String, List<ThingCounter>> parentsWithActionCountMap = new LinkedHashMap<String, List<ThingCounter>>();
			Map<String, Double> parentsWithScoreMap = new LinkedHashMap<String, Double>();

			// The "parents" aggregation is only present for child queries
			try {
				Terms parentResult = (Terms) b.getAggregations().get("parents");
				for (Terms.Bucket b2 : parentResult.getBuckets()) {
					String parentUserId = b2.getKeyAsString();
					Long parentCount = b2.getDocCount();

					if (!parentsMap.containsKey(parentUserId))
						parentsMap.put(parentUserId, parentCount);

					// Parent sentiment count
					Map<String, Long> parentSentimentCountMap = new LinkedHashMap<String, Long>();
					InternalRange parentSentimentCount = b2.getAggregations().get("sentiment_count");
					for (InternalRange.Bucket b3 : (List<InternalRange.Bucket>) parentSentimentCount.getBuckets()) {
						String sentimentRange = b3.getKeyAsString();
						Long parentSentimentRangeCount = b3.getDocCount();
						if (!parentSentimentCountMap.containsKey(sentimentRange))
							parentSentimentCountMap.put(sentimentRange, parentSentimentRangeCount);
					}

					List<ThingCounter> parentSentimentCounts = new ArrayList<ThingCounter>();
					for (Map.Entry<String, Long> entry : parentSentimentCountMap.entrySet()) {
						String sentimentRange = entry.getKey();
						Long parentSentimentRangeCount = entry.getValue();
						parentSentimentCounts.add(new ThingCounter(sentimentRange, parentSentimentRangeCount));
					}
					if (!parentsWithSentimentCountMap.containsKey(parentUserId))
						parentsWithSentimentCountMap.put(parentUserId, parentSentimentCounts);

					// Parent action count
					Map<String, Long> parentActionCountMap = new LinkedHashMap<String, Long>();
					Terms parentActionCount = b2.getAggregations().get("actions");
					for (Terms.Bucket b3 : parentActionCount.getBuckets()) {
						String action = b3.getKeyAsString();
						Long parentActionCountAtAction = b3.getDocCount();
						if (!parentActionCountMap.containsKey(action))
							parentActionCountMap.put(action, parentActionCountAtAction);
					}

					List<ThingCounter> parentActionCounts = new ArrayList<ThingCounter>();
					for (Map.Entry<String, Long> entry : parentActionCountMap.entrySet()) {
						String action = entry.getKey();
						Long parentActionCountAtAction = entry.getValue();
						parentActionCounts.add(new ThingCounter(action, parentActionCountAtAction));
					}

					if (!parentsWithActionCountMap.containsKey(parentUserId))
						parentsWithActionCountMap.put(parentUserId, parentActionCounts);

					// Per-parent score follows the same rule as the node score: summed engagement
					// or document count.
					Double parentScore = 0D;
					if (byScore) {
						InternalSum sumAgg = b2.getAggregations().get("node_score");
						parentScore = sumAgg.getValue();
					} else {
						parentScore = new Long(b2.getDocCount()).doubleValue();
					}
					if (!parentsWithScoreMap.containsKey(parentUserId))
						parentsWithScoreMap.put(parentUserId, parentScore);
				}
			} catch (Exception e) {
			}

			Map<String, Long> likeDataUsersMap = new LinkedHashMap<String, Long>();

			// Any like_data_users buckets are read the same way; a bucket keyed "like" adds its
			// document count to the node score.
			try {
				Terms likeDataUsersAgg = (Terms) b.getAggregations().get("like_data_users");
				for (Terms.Bucket b2 : likeDataUsersAgg.getBuckets()) {
					String likedUserId = b2.getKeyAsString();
					Long likeCount = b2.getDocCount();
					if (!likeDataUsersMap.containsKey(likedUserId))
						likeDataUsersMap.put(likedUserId, likeCount);
				}
			} catch (Exception e) {
			}

			if (likeDataUsersMap != null && !likeDataUsersMap.isEmpty()) {
				if (likeDataUsersMap.containsKey(InfluencerDriver.LIKE)) {
					nodeScore += likeDataUsersMap.get(InfluencerDriver.LIKE);
				}
			}

			Map<String, Long> fanpagesMap = new LinkedHashMap<String, Long>();
			try {
				Terms fanpage = (Terms) b.getAggregations().get("fanpages");
				for (Terms.Bucket b2 : fanpage.getBuckets()) {
					String fanpageId = b2.getKeyAsString();
					Long fanpageCount = b2.getDocCount();
					if (!fanpagesMap.containsKey(fanpageId))
						fanpagesMap.put(fanpageId, fanpageCount);
				}

				// Fanpages are reordered by descending count, so the busiest fanpage comes first.
				fanpagesMap = InfluencerDriver.sortByLongValue(fanpagesMap);
			} catch (Exception e) {
			}

			Map<String, Long> actionCountMap = new LinkedHashMap<String, Long>();
			// Read outside a try because the actions sub-aggregation is always requested above.
			Terms actionCount = (Terms) b.getAggregations().get("actions");
			for (Terms.Bucket b2 : actionCount.getBuckets()) {
				String action = b2.getKeyAsString();
				Long actionCountAtAction = b2.getDocCount();
				if (!actionCountMap.containsKey(action))
					actionCountMap.put(action, actionCountAtAction);
			}

			Map<String, Long> reactionCountMap = new LinkedHashMap<String, Long>();
			// Walks all sub-aggregations and keeps only the prefixed sums, casting each to
			// InternalSum. The sum is truncated to a long, and zero totals are omitted, so
			// reaction_like 12.0 gives "like"=12 while reaction_sad 0.0 gives nothing.
			for (Aggregation aggregation : b.getAggregations()) {
				String key = aggregation.getName();

				String action = null;
				if (key.startsWith(InfluencerDriver.REACTION_PREFIX)) {
					action = key.substring(InfluencerDriver.REACTION_PREFIX.length());
				} else {
					continue;
				}

				Long reactionCountAtAction = new Double(((InternalSum) aggregation).getValue()).longValue();

				if (reactionCountAtAction > 0) {
					if (reactionCountMap.containsKey(action))
						reactionCountAtAction = reactionCountAtAction + reactionCountMap.get(action);
					reactionCountMap.put(action, reactionCountAtAction);
				}
			}

			reactionCountMap = InfluencerDriver.sortByLongValue(reactionCountMap);

			// Keys come from the named range buckets, so the map holds "negative", "neutral" and
			// "positive".
			Map<String, Long> sentimentCountMap = new LinkedHashMap<String, Long>();
			InternalRange sentimentCount = b.getAggregations().get("sentiment_count");
			for (InternalRange.Bucket b2 : (List<InternalRange.Bucket>) sentimentCount.getBuckets()) {
				String sentimentRange = b2.getKeyAsString();
				Long sentimentRangeCount = b2.getDocCount();
				if (!sentimentCountMap.containsKey(sentimentRange))
					sentimentCountMap.put(sentimentRange, sentimentRangeCount);
			}

			Node node = new Node();
			node.setId(userId);
			node.setSource(source);
			node.setNode_score(nodeScore);
			node.setParentsFromMap(parentsMap);
			node.setParentsWithSentimentCount(parentsWithSentimentCountMap);
			node.setParentsWithActionCount(parentsWithActionCountMap);
			node.setParentsWithScore(parentsWithScoreMap);
			node.setLikeDataUsersFromMap(likeDataUsersMap);
			node.setFanpagesFromMap(fanpagesMap);
			node.setActionsFromMap(actionCountMap);
			node.setReactionsFromMap(reactionCountMap);
			node.setSentiment_countFromMap(sentimentCountMap);
			nodes.put(userId, node);
		}

		return nodes;
	}

	/**
	 * Builds the bool query shared by every search. Documents must always have a non-empty
	 * user_id_s and, when an origin is given, must list it in origin_accounts_ss and not be
	 * flagged rejected for it. A null criteria stops here with just these conditions.
	 */
	private QueryBuilder createFilter(String origin, InfluencerCriteria criteria) {
		BoolQueryBuilder query = QueryBuilders.boolQuery();

		if (origin != null && !origin.isEmpty()) {
			query = query.must(QueryBuilders.termsQuery("origin_accounts_ss", new String[] { origin }));
			query = query.mustNot(QueryBuilders.termsQuery(origin + "_is_rejected_b", new String[] { "true" }));
		}
		query = query.must(new ExistsQueryBuilder("user_id_s"));

		// Exclude empty user_id_s
		query = query.mustNot(QueryBuilders.termsQuery("user_id_s", new String[] { "" }));

		if (criteria == null)
			return query;

		String keywordPhrase = criteria.getKeywordPhrase();
		String excludeKeywordPhrase = criteria.getExcludeKeywordPhrase();
		List<Range> scoreRanges = criteria.getScoreRanges();
		List<String> categories = criteria.getCategories();
		Boolean isAndCategories = criteria.getIsAndCategories();
		List<Category> subCategories = criteria.getSubCategories();
		List<String> sources = criteria.getSources();
		String userName = criteria.getUserName();
		Long sinceDate = criteria.getSinceDate();
		Long untilDate = criteria.getUntilDate();

		Boolean isParent = criteria.getIsParent();
		Boolean isChild = criteria.getIsChild();
		List<String> userIds = criteria.getUserIds();
		List<String> postIds = criteria.getPostIds();
		List<String> parentPostIds = criteria.getParentPostIds();

		// A null flag adds no condition, so documents match whether or not they carry that flag.
		if (isParent != null)
			query = query.must(QueryBuilders.termsQuery("is_parent_b", new Object[] { isParent }));
		if (isChild != null)
			query = query.must(QueryBuilders.termsQuery("is_child_b", new Object[] { isChild }));

		if (userIds != null && !userIds.isEmpty()) {
			query = query.must(QueryBuilders.termsQuery("user_id_s", userIds));
		}

		// Post ids take precedence and end the filter: keyword, score, category, source, user name
		// and date conditions are all skipped. parentPostIds is ignored when both are set.
		if (postIds != null && !postIds.isEmpty()) {
			query = query.must(QueryBuilders.termsQuery("id", postIds));
			return query;
		}

		// Parent-post ids likewise end the filter early, restricting matches to replies of those
		// posts.
		if (parentPostIds != null && !parentPostIds.isEmpty()) {
			query = query.must(QueryBuilders.termsQuery("parent_s", parentPostIds));
			return query;
		}

		if (keywordPhrase != null && !keywordPhrase.isEmpty())
			query = query.must(QueryBuilders.simpleQueryStringQuery(keywordPhrase).field("title_th").field("text_th"));
		if (excludeKeywordPhrase != null && !excludeKeywordPhrase.isEmpty())
			query = query
					.mustNot(QueryBuilders.simpleQueryStringQuery(excludeKeywordPhrase).field("title_th").field("text_th"));

		// Only one or two ranges are applied; three or more leave sentiment unfiltered. The ranges
		// are ORed with at least one required. For example, from -1 closed to 1 open becomes gte
		// -1 and lt 1, and a range with both bounds null matches any score.
		if (scoreRanges != null && !scoreRanges.isEmpty() && scoreRanges.size() < 3) {
			String scoreField = null;
			if (origin != null && !origin.isEmpty())
				scoreField = origin + "_final_sentiment_score_f";
			else
				scoreField = "dom_sentiment_score_f";

			BoolQueryBuilder scoreQuery = QueryBuilders.boolQuery();
			scoreQuery.minimumNumberShouldMatch(1);
			for (Range range : scoreRanges) {
				RangeQueryBuilder rangeQuery = QueryBuilders.rangeQuery(scoreField);
				Double fromScore = range.getFromScore();
				Double toScore = range.getToScore();
				if (fromScore != null) {
					if (range.getIsFromClosedInterval()) {
						rangeQuery = rangeQuery.gte(fromScore);
					} else {
						rangeQuery = rangeQuery.gt(fromScore);
					}
				}
				if (toScore != null) {
					if (range.getIsToClosedInterval()) {
						rangeQuery = rangeQuery.lte(toScore);
					} else {
						rangeQuery = rangeQuery.lt(toScore);
					}
				}
				scoreQuery.should(rangeQuery);
			}
			if (!scoreRanges.isEmpty())
				query = query.must(scoreQuery);
		}
		if (categories != null && !categories.isEmpty()) {
			String categoriesField = null;
			if (origin != null && !origin.isEmpty())
				categoriesField = origin + "_final_categories_ss";
			else
				categoriesField = "dom_categories_ss";

			// AND mode adds one must clause per category, so [a, b] requires both. Otherwise a
			// single terms clause accepts either.
			if (isAndCategories != null && isAndCategories) {
				for (String category : categories) {
					List<String> tempCategories = new ArrayList<String>();
					tempCategories.add(category);
					query = query.must(QueryBuilders.termsQuery(categoriesField, tempCategories));
				}
			} else {
				query = query.must(QueryBuilders.termsQuery(categoriesField, categories));
			}
		}
		// Level 0 uses the main category field. Level n needs an origin: "abc" with level 2 gives
		// "abc_final_categories_sub_lv_2_ss". Without an origin, levels above 0, null levels and
		// null value lists add no clause.
		if (subCategories != null && !subCategories.isEmpty()) {
			for (Category subCategory : subCategories) {
				List<String> subCategoryValues = subCategory.getCategories();
				Integer level = subCategory.getLevel();
				Boolean subIsAndCategories = subCategory.getIsAndCategories();
				String subCategoriesField = null;

				if (level != null) {
					if (origin != null && !origin.isEmpty()) {
						if (level == 0)
							subCategoriesField = origin + "_final_categories_ss";
						else
							subCategoriesField = origin + "_final_categories_sub_lv_" + level + "_ss";
					} else {
						if (level == 0)
							subCategoriesField = "dom_categories_ss";
					}
				}

				if (subCategoriesField != null && subCategoryValues != null) {
					if (subIsAndCategories != null && subIsAndCategories) {
						for (String subCategoryValue : subCategoryValues) {
							List<String> tempSubCategories = new ArrayList<String>();
							tempSubCategories.add(subCategoryValue);
							query = query.must(QueryBuilders.termsQuery(subCategoriesField, tempSubCategories));
						}
					} else {
						query = query.must(QueryBuilders.termsQuery(subCategoriesField, subCategoryValues));
					}
				}
			}
		}

		if (sources != null && !sources.isEmpty())
			query = query.must(QueryBuilders.termsQuery("source_s", sources));
		if (userName != null && !userName.isEmpty())
			query = query.must(QueryBuilders.termsQuery("user_name_s", new String[] { userName }));

		// Inclusive bounds on created_at_l; either end may be open.
		if (sinceDate != null || untilDate != null) {
			RangeQueryBuilder rangeQuery = QueryBuilders.rangeQuery("created_at_l");
			if (sinceDate != null)
				rangeQuery = rangeQuery.gte(sinceDate);
			if (untilDate != null)
				rangeQuery = rangeQuery.lte(untilDate);

			query = query.must(rangeQuery);
		}

		return query;
	}

	/**
	 * Converts counters to a map keyed by counter key. A later duplicate key overwrites the
	 * earlier value, and a null list gives an empty map.
	 */
	private Map<String, Long> toFanpagesMap(List<ThingCounter> thingCounter) {
		Map<String, Long> fanpagesMap = new LinkedHashMap<String, Long>();
		if (thingCounter != null) {
			for (ThingCounter tc : thingCounter) {
				fanpagesMap.put(tc.getKey(), tc.getValue());
			}
		}
		return fanpagesMap;
	}

	/**
	 * Returns a new map ordered by descending value. Collections.sort is stable, so equal values
	 * keep their original order: {a=2, b=5, c=2} becomes b, a, c.
	 */
	private static Map<String, Long> sortByLongValue(Map<String, Long> map) {
		List<Map.Entry<String, Long>> list = new LinkedList<Map.Entry<String, Long>>(map.entrySet());
		// Descending by value
		Collections.sort(list, new Comparator<Map.Entry<String, Long>>() {
			@Override
			public int compare(Map.Entry<String, Long> o1, Map.Entry<String, Long> o2) {
				return -(o1.getValue()).compareTo(o2.getValue());
			}
		});

		Map<String, Long> result = new LinkedHashMap<String, Long>();
		for (Map.Entry<String, Long> entry : list) {
			result.put(entry.getKey(), entry.getValue());
		}
		return result;
	}
}
