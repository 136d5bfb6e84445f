/*
 * One exchangeable goods item: id, name, picture, link, category, price, number and used count.
 * IntegralExchangeList.parseExchangeList fills it field by field, so keys missing from the JSON
 * leave 0 or null.
 */
package com.dortarex.mixin.app.user.bean;

import com.dortarex.mixin.base.bean.BaseBean;

/**
 * 兑换商品信息
 * 
 */

public class IntegralExchange extends BaseBean {
	private long id;

	private String name;

	private String picture;

	private String link;

	private String category;
	
	/**
	 * price, number and used come from JSON numbers truncated to long.
	 */
	private long price;
	
	private long number;

	private long used;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public long getPrice() {
		return price;
	}

	public void setPrice(long price) {
		this.price = price;
	}

	public long getNumber() {
		return number;
	}

	public void setNumber(long number) {
		this.number = number;
	}

	public long getUsed() {
		return used;
	}

	public void setUsed(long used) {
		this.used = used;
	}
}
