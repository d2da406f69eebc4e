// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.impl.generic.core;

import com.telsalix.p4java.core.IDepot;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A depot spec.
 */
public class Depot implements IDepot {

	private String name;
	private String ownerName;
	private Date modDate;
	private String description;
	private DepotType depotType;
	private String address;
	private String suffix;
	private String map;

	public Depot(String name, String ownerName, Date modDate, String description, DepotType depotType,
			String address, String suffix, String map) {
		this.name = name;
		this.ownerName = ownerName;
		this.modDate = modDate;
		this.description = description;
		this.depotType = depotType;
		this.address = address;
		this.suffix = suffix;
		this.map = map;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public DepotType getDepotType() {
		return depotType;
	}

	/** The spec as the fields of {@code depot -i}. */
	public Map<String, Object> toSpecMap() {
		final Map<String, Object> spec = new LinkedHashMap<>();
		spec.put("Depot", name);
		spec.put("Owner", ownerName);
		spec.put("Description", description);
		spec.put("Type", depotType == null ? null : depotType.name().toLowerCase());
		spec.put("Address", address);
		spec.put("Suffix", suffix);
		spec.put("Map", map);
		spec.values().removeIf(v -> v == null);
		return spec;
	}
}
