// Stand-in for the asset database SDK's node property access (returned by Node.properties()): reads and writes
// a node's properties; each change is written back to the data folder.
package net.nxn.JXDK;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import net.nxn.common.Instant;

public class NodeProperties
{
	private final Node node;

	NodeProperties(Node node)
	{
		this.node = node;
	}

	private Object get(PropertyKey key) throws CommandFailedException
	{
		if (key == PropertyKey.DISPLAY_NAME_FORWARD)
			return node.displayName != null ? node.displayName : node instanceof LinkNode ? ((LinkNode) node).getDisplayName() : node.name;
		if (key == PropertyKey.MIMETYPE_FORWARD && node instanceof DbNode)
		{
			DbNode n = node instanceof LinkNode && ((LinkNode) node).target != null ? ((LinkNode) node).target : (DbNode) node;
			return n.mimeType;
		}
		return node.props.get(key.getPropertyName());
	}

	public String getString(PropertyKey key, String defaultValue) throws CommandFailedException
	{
		Object v = get(key);
		return v != null ? v.toString() : defaultValue;
	}

	public String getString(PropertyKey key) throws CommandFailedException
	{
		Object v = get(key);
		if (v == null)
			throw new PropertyNotSetException("Property " + key.getPropertyName() + " is not set on " + node);
		return v.toString();
	}

	public boolean getBoolean(PropertyKey key, boolean defaultValue) throws CommandFailedException
	{
		Object v = get(key);
		if (v == null)
			return defaultValue;
		String s = v.toString().trim();
		return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("t") || s.equals("1") || s.equalsIgnoreCase("yes");
	}

	public int getInt(PropertyKey key, int defaultValue) throws CommandFailedException
	{
		return (int) getLong(key, defaultValue);
	}

	public int getInt(PropertyKey key) throws CommandFailedException
	{
		return (int) number(key, getString(key));
	}

	public long getLong(PropertyKey key, long defaultValue) throws CommandFailedException
	{
		Object v = get(key);
		return v == null || v.toString().trim().length() == 0 ? defaultValue : number(key, v.toString());
	}

	private long number(PropertyKey key, String s) throws CommandFailedException
	{
		try
		{
			return Long.parseLong(s.trim());
		}
		catch (NumberFormatException e)
		{
			throw new CommandFailedException("Property " + key.getPropertyName() + " of " + node + " is not a number: " + s);
		}
	}

	public Instant getInstant(PropertyKey key) throws CommandFailedException
	{
		Object v = get(key);
		if (v == null)
			throw new PropertyNotSetException("Property " + key.getPropertyName() + " is not set on " + node);
		if (v instanceof Instant)
			return (Instant) v;
		try
		{
			return Instant.parse(v.toString());
		}
		catch (IllegalArgumentException e)
		{
			throw new CommandFailedException("Property " + key.getPropertyName() + " of " + node + " is not a time: " + v, e);
		}
	}

	/** The properties set on the node itself (the stand-in's nodes inherit none). */
	public NodeProperties direct() throws CommandFailedException
	{
		return this;
	}

	public PropertyMap getAll(List<PropertyKey> keys) throws CommandFailedException
	{
		PropertyMap map = new PropertyMap();
		for (PropertyKey key : keys)
		{
			Object v = get(key);
			if (v != null)
				map.values.put(key.getPropertyName(), v);
		}
		return map;
	}

	public void set(PropertyKey key, String value) throws CommandFailedException
	{
		set(key, (Object) value);
	}

	public void set(PropertyKey key, Instant value) throws CommandFailedException
	{
		set(key, (Object) value);
	}

	/** Stores the value's string form (an Instant is kept as it is); null removes the property. */
	public void set(PropertyKey key, Object value) throws CommandFailedException
	{
		Object v = value == null || value instanceof Instant ? value : value.toString();
		DbServer server = DbServer.of(node);
		synchronized (server)
		{
			if (key == PropertyKey.DISPLAY_NAME_FORWARD && v != null)
				node.displayName = v.toString();
			else if (key == PropertyKey.MIMETYPE_FORWARD && node instanceof DbNode && v != null)
				((DbNode) node).mimeType = v.toString();
			else if (v == null)
				node.props.remove(key.getPropertyName());
			else
				node.props.put(key.getPropertyName(), v);
			server.changed();
		}
	}

	public void remove(PropertyKey key) throws CommandFailedException, OperationVetoException
	{
		set(key, (Object) null);
	}

	/** Nothing is cached: every read sees the server's current values. */
	public void flushAll() throws CommandFailedException
	{
	}

	/** A stream whose bytes become the node's binary named as the key when it is closed. */
	public OutputStream getOutputStream(final PropertyKey key) throws CommandFailedException
	{
		if (!(node instanceof DbNode))
			throw new CommandFailedException("No binary properties on " + node);
		return new ByteArrayOutputStream()
		{
			private boolean closed;

			@Override
			public void close() throws IOException
			{
				if (closed)
					return;
				closed = true;
				try
				{
					((DbNode) node).setBinary(key.getPropertyName(), toByteArray());
				}
				catch (CommandFailedException e)
				{
					throw new IOException(e.getMessage(), e);
				}
			}
		};
	}

	/** Every property by key name (display name and mime type included). */
	public Map<String, Object> asMap() throws CommandFailedException
	{
		Map<String, Object> map = new java.util.LinkedHashMap<String, Object>();
		Object dn = get(PropertyKey.DISPLAY_NAME_FORWARD);
		if (dn != null)
			map.put(PropertyKey.DISPLAY_NAME_FORWARD.getPropertyName(), dn);
		Object mt = get(PropertyKey.MIMETYPE_FORWARD);
		if (mt != null)
			map.put(PropertyKey.MIMETYPE_FORWARD.getPropertyName(), mt);
		map.putAll(node.props);
		return map;
	}
}
