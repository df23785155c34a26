/*
 * Parses movement XML into RowMovement rows. Each row's attributes come from the movement element,
 * and its children are stops, stop notes and, depending on the query type, tractors, trailers,
 * orders, users, drivers and carrier. Working rows and lists are reused and cleared at each
 * movement start; the movement end listener attaches copies of them and then saves a clone of the
 * movement. In load lists the nested tractor, trailer and order elements are read directly, while
 * in movement detail those children are filled by running other parsers over the whole xml string.
 * Stop notes come from a StopNoteParser run for each stop and are matched back to stops by stop
 * id.
 */
package com.tms.android.lib.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.tms.android.lib.models.RowDriver;
import com.tms.android.lib.models.RowMovement;
import com.tms.android.lib.models.RowOrders;
import com.tms.android.lib.models.RowPayee;
import com.tms.android.lib.models.RowStop;
import com.tms.android.lib.models.RowTractor;
import com.tms.android.lib.models.RowTrailer;
import com.tms.android.lib.models.RowUsers;
import com.tms.android.lib.models.TableRow;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class MovementParser implements XmlParseable {

	RootElement root;
	Element movementNode;

	public static final int MOVEMENT_LIST = 0;
	public static final int MOVEMENT_DETAIL = 1;
	public static final int ORDER_DETAIL = 2;
	public static final int LOAD_LIST = 3;
	/**
	 * Read by parseDataSet to decide which listeners to add, and by the movement end listener to
	 * decide what to attach.
	 */
	int queryType;

	/**
	 * LOAD_LIST shares the list root with MOVEMENT_LIST and differs only in the listeners
	 * parseDataSet adds. A value outside the four constants leaves root null.
	 */
	public MovementParser(int queryType) {
		this.queryType = queryType;
		switch (queryType) {
		case MOVEMENT_LIST:
		case LOAD_LIST:
			root = new RootElement("list");
			movementNode = root.getChild("movement");
			break;
		case MOVEMENT_DETAIL:
			root = new RootElement("movement");
			movementNode = root;
			break;
		case ORDER_DETAIL:
			root = new RootElement("orders");
			movementNode = root
					.getChild("movement");
			break;

		}
	}

	public List<RowMovement> parseDataSet(final String xml) {

		final RowMovement movement = new RowMovement();
		final List<RowMovement> movements = new ArrayList<RowMovement>();

		final RowStop stop = new RowStop();
		final List<RowStop> stops = new ArrayList<RowStop>();

		// Unlike the other lists, stopNotes is never cleared. Notes gathered for earlier movements
		// stay here and are picked out per stop by id.
		final List<TableRow> stopNotes = new ArrayList<TableRow>();

		final Element stopNode = movementNode
				.getChild("stop");
		final Element userNode = movementNode
				.getChild("users");
		final Element driverNode = movementNode
				.getChild("driver");
		final Element tractorNode = movementNode
				.getChild("tractor");
		final RowTractor tractor = new RowTractor();
		final List<RowTractor> tractors = new ArrayList<RowTractor>();

		final Element trailerNode = movementNode
				.getChild("trailer");
		final RowTrailer trailer = new RowTrailer();
		final List<RowTrailer> trailers = new ArrayList<RowTrailer>();
		final Element carrierNode = movementNode
				.getChild("payee");
		final Element orderNode = movementNode
				.getChild("orders");
		final RowOrders order = new RowOrders();
		final List<RowOrders> orders = new ArrayList<RowOrders>();
		final Element stopNoteNode = stopNode
				.getChild("stop_note");

		// Save the properties now; the child rows are attached when the
		// element ends
		movementNode.setStartElementListener(new StartElementListener() {
			public void start(Attributes at) {
				// Clearing these here keeps one movement's tractors, trailers, orders and stops
				// out of the next movement in a list.
				tractors.clear();
				trailers.clear();
				orders.clear();
				stops.clear();
				movement.clear();

				for (int i = 0; i < at.getLength(); i++) {
					movement.put(at.getQName(i), at.getValue(i));
				}
			}
		});

		movementNode.setEndElementListener(new EndElementListener() {
			public void end() {
				// For load lists only the first tractor is kept, or null when the movement has
				// none. Fresh list copies are stored so that the clears at the next movement start
				// do not empty them.
				if (queryType == LOAD_LIST) {
					movement.getChildRows()
					.put("tractor",
							tractors.isEmpty() ? null : tractors.get(0));
					movement.getChildRows()
					.put("trailers",
							new ArrayList<RowTrailer>(trailers));
					movement.getChildRows().put("orders", new ArrayList<RowOrders>(orders));
				}

				// Notes are attached to this movement's stops before the next start clears them.
				for (int i = 0; i < stops.size(); i++) {
					RowStop thisStop = stops.get(i);
					// Example: with saved notes for stop ids 10, 10 and 11, a stop with id 10 gets
					// the notes for 10, minus any note whose own id repeats.
					List<TableRow> foundNotes = findNotesForStopID(stopNotes,
							thisStop.getString("id"));
					if (foundNotes.size() > 0) {
						thisStop.getChildRows().put(
								"stopNotes", foundNotes);
					}
				}
				movement.getChildRows().put("stops",
						new ArrayList<RowStop>(stops));
				// Save the movement at the end
				movements.add((RowMovement) movement.clone());
			}
		});

		stopNode.setStartElementListener(new StartElementListener() {
			public void start(Attributes at) {
				stop.clear();
				for (int i = 0; i < at.getLength(); i++) {
					stop.put(at.getQName(i), at.getValue(i));
				}
			}
		});

		stopNode.setEndElementListener(new EndElementListener() {
			public void end() {
				stops.add((RowStop) stop.clone());
			}
		});

		// Only the load list collects tractors, trailers and orders
		if (queryType == LOAD_LIST) {
			tractorNode.setStartElementListener(new StartElementListener() {
				public void start(Attributes at) {
					tractor.clear();
					for (int i = 0; i < at.getLength(); i++) {
						tractor.put(at.getQName(i), at.getValue(i));
					}
				}
			});

			tractorNode.setEndElementListener(new EndElementListener() {
				public void end() {
					tractors.add((RowTractor) tractor.clone());
				}
			});

			trailerNode.setStartElementListener(new StartElementListener() {
				public void start(Attributes at) {
					trailer.clear();
					for (int i = 0; i < at.getLength(); i++) {
						trailer.put(at.getQName(i), at.getValue(i));
					}
				}
			});

			trailerNode.setEndElementListener(new EndElementListener() {
				public void end() {
					trailers.add((RowTrailer) trailer.clone());
				}
			});

			orderNode.setStartElementListener(new StartElementListener() {
				public void start(Attributes at) {
					order.clear();
					for (int i = 0; i < at.getLength(); i++) {
						order.put(at.getQName(i), at.getValue(i));
					}
				}
			});

			orderNode.setEndElementListener(new EndElementListener() {
				public void end() {
					orders.add((RowOrders) order.clone());
				}
			});
		}

		stopNoteNode.setEndElementListener(new EndElementListener() {
			public void end() {
				// When a stop_note ends, the whole document is parsed again for notes of the stop
				// currently being read; that stop's id was set when the stop started. A stop with
				// several stop_note elements runs this several times and adds the same notes
				// again, and findNotesForStopID later drops the repeats by id.
				StopNoteParser snParser = new StopNoteParser(
						StopNoteParser.MOVEMENT_STOP_NOTES);
				List<TableRow> stopNotesFound = snParser.parseDataSet(xml,
						stop.getString("id"));
				for (TableRow noteFound : stopNotesFound) {
					stopNotes.add(noteFound);
				}
			}
		});

		// Extra listeners on movement detail
		if (queryType == MOVEMENT_DETAIL) {

			// In detail mode each of these children triggers a full reparse with its own parser,
			// and the result replaces the key. If an element appears more than once, the last
			// reparse wins. An empty result leaves any earlier value in place.
			userNode.setEndElementListener(new EndElementListener() {
				@Override
				public void end() {
					UserParser uParser = new UserParser(
							UserParser.MOVEMENT_DETAIL);
					List<RowUsers> users = uParser.parseDataSet(xml);
					if (users.size() > 0) {
						movement.getChildRows().put(
								"users", users);
					}
				}
			});

			driverNode.setEndElementListener(new EndElementListener() {
				@Override
				public void end() {
					DriverParser dParser = new DriverParser(
							DriverParser.MOVEMENT_DETAIL,
							"driver");
					List<RowDriver> drivers = dParser.parseDataSet(xml);
					if (drivers.size() > 0) {
						movement.getChildRows().put(
								"drivers", drivers);
					}
				}
			});

			tractorNode.setEndElementListener(new EndElementListener() {
				@Override
				public void end() {
					TractorParser tParser = new TractorParser(
							TractorParser.MOVEMENT_DETAIL);
					List<RowTractor> tractor = tParser.parseDataSet(xml);
					if (tractor.size() > 0) {
						movement.getChildRows().put(
								"tractor",
								tractor.get(0));
					}

				}
			});

			trailerNode.setEndElementListener(new EndElementListener() {
				@Override
				public void end() {
					TrailerParser tParser = new TrailerParser(
							TrailerParser.MOVEMENT_DETAIL,
							"trailer");
					List<RowTrailer> trailers = tParser.parseDataSet(xml);
					if (trailers.size() > 0) {
						movement.getChildRows().put(
								"trailers",
								trailers);
					}
				}
			});

			carrierNode.setEndElementListener(new EndElementListener() {
				@Override
				public void end() {
					PayeeParser cParser = new PayeeParser(
							PayeeParser.MOVEMENT_DETAIL);
					List<RowPayee> carrier = cParser.parseDataSet(xml);
					if (carrier.size() > 0) {
						movement.getChildRows().put(
								"carrier",
								carrier.get(0));
					}
				}
			});

			orderNode.setEndElementListener(new EndElementListener() {
				@Override
				public void end() {
					// OrderParser in MOVEMENT_DETAIL mode adds no movement listener, so this
					// reparse does not call back into MovementParser.
					OrderParser parser = new OrderParser(
							OrderParser.MOVEMENT_DETAIL);
					List<RowOrders> orders = parser.parseDataSet(xml);
					if (orders.size() > 0)
						movement.getChildRows().put(
								"orders", orders);
				}
			});
		}

		// Parse errors are printed and swallowed. Movements completed before the error are still
		// returned.
		try {
			Xml.parse(xml, root.getContentHandler());
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return movements;
	}

	/**
	 * Collects clones of the notes whose stop_id equals stopID. A note is skipped when its id is
	 * already among the matches, so the result holds at most one note per id.
	 */
	private List<TableRow> findNotesForStopID(List<TableRow> allStopNotes,
			String stopID) {
		ArrayList<TableRow> matchingNotes = new ArrayList<TableRow>();
		for (int i = 0; i < allStopNotes.size(); i++) {
			if (allStopNotes.get(i).getString("stop_id").equals(stopID)) {
				if (isNotYetInList(matchingNotes, allStopNotes.get(i))) {
					matchingNotes.add((TableRow) (allStopNotes.get(i).clone()));
				}
			}
		}
		return matchingNotes;
	}

	/**
	 * Scans the whole list without stopping at the first match. Returns false when any row has the
	 * same id as note, and true for an empty list.
	 */
	private boolean isNotYetInList(List<TableRow> stopNotes, TableRow note) {
		boolean returnable = true;
		for (TableRow row : stopNotes) {
			if (row.getString("id").equals(
					note.getString("id")))
				returnable = false;
		}
		return returnable;
	}
}
