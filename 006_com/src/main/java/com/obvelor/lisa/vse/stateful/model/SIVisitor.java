/*
 * Calls back into user code for service image model objects, chosen by the object's exact runtime
 * class. A builder registers at most one pre-visitor and one post-visitor for each kind of object,
 * and build hands its two maps to a new visitor. onVisit and afterVisit map the object's class to
 * a kind and call the visitor registered for it, if any. Response.accept calls onVisit on itself.
 */
package com.obvelor.lisa.vse.stateful.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Visitor class with which you can iterate a ServiceImage instance from the root
 * downwards using an {@link IdObjectVisitor} child instance.<br>
 * <code>
 * SIVisitor visitor = SIVisitor.builder().onConversation(new IdObjectVisitor<Conversation>() {
 *				public void visit(Conversation item) {
 *					// prints conversation names
 *					System.out.println(item.getMetaData());;
 *				}
 *			}).build();
 *		visitor.onVisit(serviceImage);
 * </code>
 * 
 * 
 */
public final class SIVisitor {

	/**
	 * Keyed by kind, and set only by build.
	 */
	Map<VisitableType, IdObjectVisitor<? extends IdObject>> preVisitors, postVisitors;

	public static SIVisitorBuilder builder() {
		return new SIVisitorBuilder();
	}

	/**
	 * Each constant pairs a kind with the one model class it stands for.
	 */
	enum VisitableType {
		SI(ServiceImage.class),
		CONV(Conversation.class),
		TN(TransactionNode.class),
		T(Transaction.class),
		REQ(Request.class),
		RSP(Response.class);

		private Class<? extends IdObject> type;

		/**
		 * Compares classes by identity, so a subclass of a listed class finds no kind and yields
		 * null.
		 */
		static VisitableType findForType(Class<? extends IdObject> type) {
			for (VisitableType visitableType : values()) {
				if (visitableType.getType() == type) {
					return visitableType;
				}
			}
			return null;
		}

		VisitableType(Class<? extends IdObject> type) {
			this.type = type;
		}

		Class<? extends IdObject> getType() {
			return type;
		}

	}

	public static final class SIVisitorBuilder {

		Map<VisitableType, IdObjectVisitor<? extends IdObject>> preVisitors, postVisitors;

		private SIVisitorBuilder() {
			preVisitors = new HashMap<VisitableType, IdObjectVisitor<? extends IdObject>>();
			postVisitors = new HashMap<VisitableType, IdObjectVisitor<? extends IdObject>>();
		}

		/**
		 * Map.put replaces any visitor already registered for the same kind.
		 */
		public SIVisitorBuilder onServiceImage(IdObjectVisitor<ServiceImage> visitor) {
			preVisitors.put(VisitableType.SI, visitor);
			return this;
		}

		public SIVisitorBuilder afterServiceImage(IdObjectVisitor<ServiceImage> visitor) {
			postVisitors.put(VisitableType.SI, visitor);
			return this;
		}

		public SIVisitorBuilder onConversation(IdObjectVisitor<Conversation> visitor) {
			preVisitors.put(VisitableType.CONV, visitor);
			return this;
		}

		public SIVisitorBuilder afterConversation(IdObjectVisitor<Conversation> visitor) {
			postVisitors.put(VisitableType.CONV, visitor);
			return this;
		}

		public SIVisitorBuilder onTransactionNode(IdObjectVisitor<TransactionNode> visitor) {
			preVisitors.put(VisitableType.TN, visitor);
			return this;
		}

		public SIVisitorBuilder afterTransactionNode(IdObjectVisitor<TransactionNode> visitor) {
			postVisitors.put(VisitableType.TN, visitor);
			return this;
		}

		public SIVisitorBuilder onTransaction(IdObjectVisitor<Transaction> visitor) {
			preVisitors.put(VisitableType.T, visitor);
			return this;
		}

		public SIVisitorBuilder afterTransaction(IdObjectVisitor<Transaction> visitor) {
			postVisitors.put(VisitableType.T, visitor);
			return this;
		}

		/**
		 * There are no after- methods for requests or responses, so postVisitors never holds REQ
		 * or RSP.
		 */
		public SIVisitorBuilder onRequest(IdObjectVisitor<Request> visitor) {
			preVisitors.put(VisitableType.REQ, visitor);
			return this;
		}

		public SIVisitorBuilder onResponse(IdObjectVisitor<Response> visitor) {
			preVisitors.put(VisitableType.RSP, visitor);
			return this;
		}

		/**
		 * Passes the builder's own maps rather than copies, so registering more visitors on the
		 * builder after build also changes every visitor already built from it.
		 */
		public SIVisitor build() {
			SIVisitor visitor = new SIVisitor();
			visitor.preVisitors = preVisitors;
			visitor.postVisitors = postVisitors;
			return visitor;
		}

	}

	<T extends IdObject> void onVisit(T obj) {
		// When vt is null, containsKey returns false because no null key is ever put, so nothing
		// is called.
		VisitableType vt = VisitableType.findForType(obj.getClass());
		if (preVisitors.containsKey(vt)) {
			// The cast holds because each builder method stores a visitor typed to the class that
			// its key maps to.
			@SuppressWarnings("unchecked")
			IdObjectVisitor<T> v = (IdObjectVisitor<T>) preVisitors.get(vt);
			v.visit(obj);
		}
	}

	<T extends IdObject> void afterVisit(T obj) {
		VisitableType vt = VisitableType.findForType(obj.getClass());
		if (postVisitors.containsKey(vt)) {
			@SuppressWarnings("unchecked")
			IdObjectVisitor<T> v = (IdObjectVisitor<T>) postVisitors.get(vt);
			v.visit(obj);
		}
	}

}
