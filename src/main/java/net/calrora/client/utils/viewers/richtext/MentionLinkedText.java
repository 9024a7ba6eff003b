/*
 * Represents an @-mention inside rich text as a rounded gray label with white text. It can be
 * built from plain text or from a contact, whose toString gets an "@" prefix. createNode builds
 * its node once and returns the same instance afterwards. The static getMentions finds mentions of
 * group members and the current user in message text and maps each start offset to its contact.
 */
package net.calrora.client.utils.viewers.richtext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import net.calrora.client.connector.ClientSingleton;

import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

public class MentionLinkedText implements LinkedImage
{

	private final String text, selectedStyle;
	private final int radius = 7;
	private ContactInfo contactInfo;

	private HBox myLabel;

	public MentionLinkedText(String text)
	{
		// Corners of both border and background are rounded by radius (7), so the gray fill
		// follows the rounded outline.
		this.selectedStyle = "-fx-border-radius: "+radius+" "+radius+" "+radius+" "+radius+"; -fx-background-radius: "+radius+" "+radius+" "+radius+" "+radius+"; -fx-background-color:#969aae;";
		this.text = text;
	}

	public MentionLinkedText(ContactInfo contactInfo)
	{
		this.selectedStyle = "-fx-border-radius: "+radius+" "+radius+" "+radius+" "+radius+"; -fx-background-radius: "+radius+" "+radius+" "+radius+" "+radius+"; -fx-background-color:#969aae;";
		this.contactInfo = contactInfo;
		// "@" plus the contact's toString is the same form getMentions searches for.
		this.text = "@" + contactInfo.toString();
	}

	public ContactInfo getContactInfo ()
	{
		return this.contactInfo;
	}

	@Override
	public String toString()
	{
		return text;
	}

	@Override
	public boolean isReal() {
		return true;
	}

	@Override
	public String getImagePath() {
		return "";
	}

	@Override
	public Node createNode()
	{
		// The node is built on the first call and reused. A JavaFX node can have only one parent,
		// so adding it to a second place removes it from the first.
		if (myLabel == null)
		{
			myLabel = new HBox();
			myLabel.setAlignment(Pos.CENTER);
			myLabel.setPadding(new Insets(0, 10, 0, 10));
			myLabel.setMinHeight(20);

			Label label = new Label(text);
			label.setFont(Font.font("Roboto", FontWeight.NORMAL, 12));
			label.setTextFill(Color.WHITE);
			label.prefHeightProperty().bind(myLabel.heightProperty());
			myLabel.getChildren().add(label);

			myLabel.setStyle(selectedStyle);
		}
		return myLabel;
	}

	public String getText()
	{
		return text;
	}

	/**
	 * Returns an empty map if the text has no "@" or the current session is not a group.
	 */
	public static Map<Integer, ContactInfo> getMentions(String content)
	{
		Map<Integer, ContactInfo> map = new HashMap<>();

		if (!content.contains("@"))
		{
			return map;
		}

		SessionInfo sessionInfo = ClientSingleton.getInstance().getCurrentSessionInfo();

		if (!sessionInfo.isGroup())
		{
			return map;
		}

		List<ContactInfo> parties = new ArrayList<>(sessionInfo.getParties());
		// The current user is added so that mentions of oneself are found too.
		parties.add(ClientSingleton.getInstance().getUserInfo());
		parties.stream()
				.filter(member -> content.contains(member.toString()))
				.forEach(member -> {
					String mention = "@" + member;
					int mentionLen = 0;
					int index = 0;
					// Each search resumes after the previous match, so only non-overlapping
					// occurrences are found. For "@Ann hi @Ann" the first search starts at 0 and
					// finds 0, the next starts at 4 and finds 8, and the one from 12 finds none.
					// If two members' mentions start at the same offset, the later member
					// overwrites the earlier one in the map.
					while (index != -1)
					{
						index = content.indexOf(mention, index + mentionLen);
						if (index != -1)
							map.put(index, member);
						mentionLen = mention.length();
					}
				});
		return map;
	}

	public static String removeMentions(Map<Integer, String> map)
	{

		return null;
	}
}
