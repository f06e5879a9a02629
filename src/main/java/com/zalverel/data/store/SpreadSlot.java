package com.zalverel.data.store;

public class SpreadSlot {

	public long id;
	
	public int position;
	public String positionName;
	
	public String titleOverride;
	public String subtitle;
	public String icon;
	
	public int x;
	public int y;
	public int rotation;

	public String linkSource;

	private transient Card card;
	public transient Spread spread;
	
	public SpreadSlot(){
	}
	
	public SpreadSlot(final Spread spread){
		this.spread = spread;
	}

	/**
	 * Overrides the title if one is set on the slot, otherwise,
	 * defaults to the spread's in-spread text, then its initial text
	 * @return
	 */
	public String getTitle(){
		// Falls back to the spread's texts. This needs spread set, which the no-arg constructor
		// leaves null.
		String result = titleOverride;

		if(result == null){
			result = spread.inSpreadText;

			if(result == null)
				result = spread.initialText;
		}

		return result;
	}
	
	public void setCard(final Card card){
		this.card = card;
		
		// Stamps the card with this slot's position. Passing null leaves the previous card's
		// position as it was.
		if(card != null)
			card.setPosition(position, positionName);
	}
	
	public Card getCard(){
		return card;
	}
}
