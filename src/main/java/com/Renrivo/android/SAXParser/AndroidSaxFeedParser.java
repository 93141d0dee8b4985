/*
 * Reads one XML answer from the stream given to the constructor into a model object with
 * android.sax listeners. Each public method builds its own RootElement, hangs listeners on its
 * child elements that write into a final result object, and then calls parse, which runs a
 * namespace-aware SAX reader over the stream and fires those listeners as the elements end or
 * start. While bookings are read, the Order listener sets the two current-order fields and the
 * Item listener reads them, so each item lands in the list of the order that encloses it. A parse
 * error or a bad number makes the method return null instead of a half-filled object.
 */
package com.Renrivo.android.SAXParser;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.data.model.AccountData;
import com.Renrivo.android.slitte.data.model.MonthlistItem;
import com.Renrivo.android.slitte.data.model.OrderItem;
import com.Renrivo.android.slitte.data.model.TransferMoneyStatus;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Reads the XML answers of the account service (GetAccountData.aspx, Ueberweisung.aspx).
 * <p>
 * Account data:
 * 
 * <pre>
 * &lt;AccountData&gt;
 *   &lt;PersonID&gt;123-45678&lt;/PersonID&gt;
 *   &lt;Kontostand&gt;12.50&lt;/Kontostand&gt; &lt;Dispo&gt;0.00&lt;/Dispo&gt; &lt;Verfuegbar&gt;12.50&lt;/Verfuegbar&gt;   (euro)
 *   &lt;HasRFID&gt;1&lt;/HasRFID&gt; &lt;HasSetupDebit&gt;0&lt;/HasSetupDebit&gt; &lt;HasDisableDebit&gt;0&lt;/HasDisableDebit&gt;
 *   &lt;DebitBank&gt;Bank&lt;/DebitBank&gt;
 *   &lt;BlackCardAllowed&gt;0&lt;/BlackCardAllowed&gt; &lt;TextOrderBlackCard&gt;...&lt;/TextOrderBlackCard&gt;
 *   &lt;Monthlist&gt;&lt;Month month="5" year="2014"/&gt;...&lt;/Monthlist&gt;                 (months with bookings)
 *   &lt;Bookings&gt;
 *     &lt;Order id="4711" timestamp="1400000000" stack="0"&gt;                      (seconds; stack="1": open booking)
 *       &lt;Item count="2" price="3.50" text="Cola" extra="no ice"/&gt;             (price of one article in euro)
 *     &lt;/Order&gt;
 *   &lt;/Bookings&gt;
 * &lt;/AccountData&gt;
 * </pre>
 * 
 * Money transfer: &lt;TransferMoneyStatus&gt;&lt;StatusCode&gt;0&lt;/StatusCode&gt;&lt;StatusMessage&gt;...&lt;/StatusMessage&gt;&lt;/TransferMoneyStatus&gt;
 */
public class AndroidSaxFeedParser
{
	/**
	 * Consumed by the first parse call, so each parser object reads one answer.
	 */
	private InputStream				m_inputStream;

	/** Items of the order that is being read */
	private ArrayList<OrderItem>	m_alCurrentOrderItems;

	/** Time of the order that is being read */
	private Date					m_dateCurrentOrder;

	public AndroidSaxFeedParser(InputStream _inputStream)
	{
		Logger.enter();

		m_inputStream = _inputStream;
	}

	/**
	 * Reads the account data of one month
	 * 
	 * @return the account data, null if the answer is no valid account data
	 */
	public AccountData parseAccountData() throws IOException
	{
		Logger.enter();

		final AccountData accountData = new AccountData();

		RootElement root = new RootElement("AccountData");

		root.getChild("PersonID").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String _strBody)
			{
				// The body may carry the whitespace of the XML around the text, so it is trimmed.
				accountData.setPersonId(_strBody.trim());
			}
		});
		root.getChild("Kontostand").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String _strBody)
			{
				// A body such as " 12.50 " gives 12.5; text that is no number throws
				// NumberFormatException, which parse catches, so the whole account data becomes
				// null.
				accountData.setKontostand(parseDouble(_strBody));
			}
		});
		root.getChild("Dispo").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String _strBody)
			{
				accountData.setDispo(parseDouble(_strBody));
			}
		});
		root.getChild("Verfuegbar").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String _strBody)
			{
				accountData.setVerfuegbar(parseDouble(_strBody));
			}
		});
		root.getChild("HasRFID").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String _strBody)
			{
				// "1" or "true" in any case gives true; "0", empty or other text gives false and
				// never throws.
				accountData.setHasRFID(parseBoolean(_strBody));
			}
		});
		root.getChild("HasSetupDebit").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String _strBody)
			{
				accountData.setHasSetupDebit(parseBoolean(_strBody));
			}
		});
		root.getChild("HasDisableDebit").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String _strBody)
			{
				accountData.setHasDisableDebit(parseBoolean(_strBody));
			}
		});
		root.getChild("DebitBank").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String _strBody)
			{
				accountData.setDebitBank(_strBody.trim());
			}
		});
		root.getChild("BlackCardAllowed").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String _strBody)
			{
				accountData.setBlackCardAllowed(parseBoolean(_strBody));
			}
		});
		root.getChild("TextOrderBlackCard").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String _strBody)
			{
				accountData.setTextOrderBlackCard(_strBody.trim());
			}
		});

		// A start listener, because month and year are attributes; month="5" year="2014" appends
		// MonthlistItem(5, 2014), in document order.
		root.getChild("Monthlist").getChild("Month").setStartElementListener(new StartElementListener()
		{
			@Override
			public void start(Attributes _attributes)
			{
				accountData.getMonthlistItems().add(new MonthlistItem(parseInt(_attributes.getValue("month")), parseInt(_attributes
						.getValue("year"))));
			}
		});

		Element elementOrder = root.getChild("Bookings").getChild("Order");

		elementOrder.setStartElementListener(new StartElementListener()
		{
			@Override
			public void start(Attributes _attributes)
			{
				// The list goes into the map before its items are read; the Item listener fills
				// this same list object, so the map entry ends up complete.
				m_alCurrentOrderItems = new ArrayList<OrderItem>();
				// The timestamp is in seconds and Date takes milliseconds: 1400000000 gives
				// 1400000000000 ms.
				m_dateCurrentOrder = new Date(parseLong(_attributes.getValue("timestamp")) * 1000L);

				// stack="1" or "true" files the order as an open booking; a missing stack
				// attribute gives false, so the order counts as a normal booking. A missing id
				// becomes the key "".
				if (parseBoolean(_attributes.getValue("stack")))
				{
					accountData.getStackBookingsHashMap().put(valueOrEmpty(_attributes.getValue("id")), m_alCurrentOrderItems);
				}
				else
				{
					accountData.getHashMap().put(valueOrEmpty(_attributes.getValue("id")), m_alCurrentOrderItems);
				}
			}
		});

		elementOrder.getChild("Item").setStartElementListener(new StartElementListener()
		{
			@Override
			public void start(Attributes _attributes)
			{
				// Item is a child of Order in the element tree, so it only fires inside an Order,
				// after that Order's start listener has set the list and date. count="2"
				// price="3.50" keeps the price of one article, not 7.00.
				m_alCurrentOrderItems.add(new OrderItem(m_dateCurrentOrder, parseInt(_attributes.getValue("count")),
						valueOrEmpty(_attributes.getValue("text")), valueOrEmpty(_attributes.getValue("extra")),
						parseDouble(_attributes.getValue("price"))));
			}
		});

		// Listeners have already written into accountData; on failure that partial object is
		// dropped.
		if (!parse(root))
		{
			return null;
		}

		return accountData;
	}

	/**
	 * Reads the answer to a money transfer
	 * 
	 * @return the status, null if the answer is no valid status
	 */
	public TransferMoneyStatus parseTransferMoneyStatus() throws IOException
	{
		Logger.enter();

		final TransferMoneyStatus transferMoneyStatus = new TransferMoneyStatus();

		RootElement root = new RootElement("TransferMoneyStatus");

		root.getChild("StatusCode").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String _strBody)
			{
				transferMoneyStatus.setStatusCode(parseInt(_strBody));
			}
		});
		root.getChild("StatusMessage").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String _strBody)
			{
				transferMoneyStatus.setStatusMessage(_strBody.trim());
			}
		});

		if (!parse(root))
		{
			return null;
		}

		return transferMoneyStatus;
	}

	/**
	 * Runs the stream through the handlers of the root element
	 * 
	 * @return false if the XML is not valid
	 */
	private boolean parse(RootElement _root) throws IOException
	{
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// The reader then reports local names, by which the RootElement's handler matches its
			// elements.
			factory.setNamespaceAware(true);

			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(_root.getContentHandler());
			// Runs every listener on this thread and returns only after the whole document is
			// read.
			reader.parse(new InputSource(m_inputStream));

			// A root element with another name makes the handler raise a SAXException, so reaching
			// here means the expected root was read.
			return true;
		}
		catch (SAXException e)
		{
			Logger.e("Invalid XML: " + e.getMessage());
		}
		catch (ParserConfigurationException e)
		{
			Logger.e(e.getMessage());
		}
		catch (NumberFormatException e)
		{
			Logger.e("Invalid number: " + e.getMessage());
		}

		// IOException is not caught here and goes to the caller.
		return false;
	}

	private static String valueOrEmpty(String _strValue)
	{
		// Absent attributes become "", so map keys and item texts are never null.
		return _strValue == null ? "" : _strValue;
	}

	private static boolean parseBoolean(String _strValue)
	{
		return _strValue != null && ("1".equals(_strValue.trim()) || "true".equalsIgnoreCase(_strValue.trim()));
	}

	private static int parseInt(String _strValue)
	{
		// Trims first, so " 5 " reads as 5.
		return Integer.parseInt(_strValue.trim());
	}

	private static long parseLong(String _strValue)
	{
		return Long.parseLong(_strValue.trim());
	}

	private static double parseDouble(String _strValue)
	{
		return Double.parseDouble(_strValue.trim());
	}
}
