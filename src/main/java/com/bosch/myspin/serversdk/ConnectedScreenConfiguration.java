package com.bosch.myspin.serversdk;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.RemoteViews;

/**
 * Configuration of the connected screen.
 * <p/>
 * Use the {@link ConnectedScreenConfiguration.Builder} to build this configuration object.
 * It provides many options to enable/disable elements of displayed on the connected screen,
 * e.g. visibility of the buttons.
 */

@SuppressWarnings("unused")
public class ConnectedScreenConfiguration implements Parcelable {
    /** The default background color of the custom background view. **/
    public static final int DEFAULT_BACK_VIEW_BACKGROUND_COLOR = Color.argb(255, 69, 69, 69);
    /** If the Connected screen is visible or not. **/
    private boolean visible;
    /** Defines if the random positioning of the Connected Screen is enabled or not. **/
    private boolean randomPositioningEnabled;
    /** Defines if the phone-mode/disconnect function on the Connected Screen is enabled or not. **/
    private boolean disconnectFunctionEnabled;
    /** Defines if the custom application introduction text is shown on the connected screen. **/
    private boolean showingConnectionInfoEnabled;
    /** The current text which is shown as the title of the connected screen. **/
    private String titleText;
    /**
     * Contains the remote wrapper of the connected screen central view.
     *
     * @see ConnectedScreenConfiguration.Builder#setCentralIconView(RemoteViews)
     */
    private RemoteViews centralIconView;
    /** The custom text shown below the central icon. **/
    private String iconBottomText;
    /**
     * The text showed above the Phone-mode icon.
     * Note: {@link ConnectedScreenConfiguration#disconnectFunctionEnabled} must be <b>TRUE</b>.
     */
    private String changeToPhoneModeText;
    /**
     * The remote wrapper of the Phone-mode icon.
     * Note: {@link ConnectedScreenConfiguration#disconnectFunctionEnabled} must be <b>TRUE</b>.
     */
    private RemoteViews phoneModeIconView;

    /**
     * The text showed below the Phone-mode icon.
     * Note: {@link ConnectedScreenConfiguration#disconnectFunctionEnabled} must be <b>TRUE</b>.
     */
    private String phoneModeDescriptionText;
    /** The color of the Background View of the Connected Screen. **/
    private int backViewColor;


    /**
     * Defaults: visible and random positioning on, disconnect and connection info off, texts and
     * views null, grey background.
     */
    private ConnectedScreenConfiguration() {
        visible = true;
        randomPositioningEnabled = true;
        backViewColor = DEFAULT_BACK_VIEW_BACKGROUND_COLOR;
    }

    /**
     * @param in the parcel
     */
    private ConnectedScreenConfiguration(Parcel in) {
        // Read order must match writeToParcel exactly: flags, title, central view, icon text, hint
        // text, phone-mode view, description, colour.
        final boolean[] visible_randomPosEnabled_disconnectEnabledPdStrings = new boolean[4];
        in.readBooleanArray(visible_randomPosEnabled_disconnectEnabledPdStrings);
        visible = visible_randomPosEnabled_disconnectEnabledPdStrings[0];
        // The indexes follow the order written in writeToParcel, not the order in the local
        // variable's name.
        disconnectFunctionEnabled = visible_randomPosEnabled_disconnectEnabledPdStrings[1];
        randomPositioningEnabled = visible_randomPosEnabled_disconnectEnabledPdStrings[2];
        showingConnectionInfoEnabled = visible_randomPosEnabled_disconnectEnabledPdStrings[3];
        titleText = in.readString();
        // A view written as null reads back as null.
        centralIconView = in.readParcelable(RemoteViews.class.getClassLoader());
        iconBottomText = in.readString();
        changeToPhoneModeText = in.readString();
        phoneModeIconView = in.readParcelable(RemoteViews.class.getClassLoader());
        phoneModeDescriptionText = in.readString();
        // Unparcelling skips checkDisconnectFunction, so the disconnect requirements are not
        // rechecked here.
        backViewColor = in.readInt();
    }

    /**
     * Parcelable requires this static CREATOR field to rebuild instances from a Parcel.
     */
    public static final Creator<ConnectedScreenConfiguration> CREATOR = new ConnectedScreenConfigurationCreator();

    /**
     * Rebuilds configurations from a Parcel through the private Parcel constructor.
     */
    static final class ConnectedScreenConfigurationCreator implements Creator<ConnectedScreenConfiguration> {

        @Override
        public ConnectedScreenConfiguration createFromParcel(Parcel in) {
            return new ConnectedScreenConfiguration(in);
        }

        @Override
        public ConnectedScreenConfiguration[] newArray(int size) {
            return new ConnectedScreenConfiguration[size];
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing classes means a subclass instance never equals an instance of this class.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ConnectedScreenConfiguration that = (ConnectedScreenConfiguration) o;

        if (visible != that.visible) {
            return false;
        }
        if (randomPositioningEnabled != that.randomPositioningEnabled) {
            return false;
        }
        if (disconnectFunctionEnabled != that.disconnectFunctionEnabled) {
            return false;
        }
        if (showingConnectionInfoEnabled != that.showingConnectionInfoEnabled) {
            return false;
        }
        if (backViewColor != that.backViewColor) {
            return false;
        }
        if (titleText != null ? !titleText.equals(that.titleText) : that.titleText != null) {
            return false;
        }
        if (iconBottomText != null ? !iconBottomText.equals(that.iconBottomText) : that.iconBottomText != null) {
            return false;
        }
        if (centralIconView != null ? !centralIconView.equals(that.centralIconView) : that.centralIconView != null) {
            return false;
        }
        if (changeToPhoneModeText != null ? !changeToPhoneModeText.equals(that.changeToPhoneModeText) :
                that.changeToPhoneModeText != null) {
            return false;
        }
        if (phoneModeIconView != null ? !phoneModeIconView.equals(that.phoneModeIconView)
                : that.phoneModeIconView != null) {
            return false;
        }
        // A null text equals only null; an empty string does not match null.
        return phoneModeDescriptionText != null
                ? phoneModeDescriptionText.equals(that.phoneModeDescriptionText)
                : that.phoneModeDescriptionText == null;
    }

    /**
     * @return the background color of the custom background view.
     */
    public int getBackViewColor() {
        return backViewColor;
    }

    /**
     * @return the remote wrapper used for the connected screen central icon view
     */
    public RemoteViews getCentralIconView() {
        return centralIconView;
    }

    /**
     * @return the text shown above the icon view, which signalizes that the user has to press this icon
     * in order to switch to the Phone-mode/disconnect
     */
    public String getChangeToPhoneModeText() {
        return changeToPhoneModeText;
    }

    /**
     * Getter for the text showed below the central icon.
     *
     * @return the central icon bottom text
     */
    public String getIconBottomText() {
        return iconBottomText;
    }

    /**
     * Getter for the text which provides user information
     * what the Phone-mode button on the connected screen will do.
     *
     * @return the text which explains what will happen after the user taps on the phone-mode button.
     */
    public String getPhoneModeDescriptionText() {
        return phoneModeDescriptionText;
    }

    /**
     * @return the remote wrapper used for the connected screen Phone-mode icon.
     */
    public RemoteViews getPhoneModeIconView() {
        return phoneModeIconView;
    }

    /**
     * Getter for the title text of the connected screen
     *
     * @return the text
     */
    public String getTitleText() {
        return titleText;
    }

    @Override
    public int hashCode() {
        // Uses exactly the fields compared in equals, so equal objects hash alike; the order
        // differs but the contract holds.
        int result = (visible ? 1 : 0);
        result = 31 * result + (titleText != null ? titleText.hashCode() : 0);
        result = 31 * result + (iconBottomText != null ? iconBottomText.hashCode() : 0);
        result = 31 * result + (randomPositioningEnabled ? 1 : 0);
        result = 31 * result + (disconnectFunctionEnabled ? 1 : 0);
        result = 31 * result + (showingConnectionInfoEnabled ? 1 : 0);
        result = 31 * result + (centralIconView != null ? centralIconView.hashCode() : 0);
        result = 31 * result + (changeToPhoneModeText != null ? changeToPhoneModeText.hashCode() : 0);
        result = 31 * result + (phoneModeIconView != null ? phoneModeIconView.hashCode() : 0);
        result = 31 * result + (phoneModeDescriptionText != null ? phoneModeDescriptionText.hashCode() : 0);
        result = 31 * result + backViewColor;
        return result;
    }


    /**
     * @return if the disconnect function (phone mode switch) is enabled or not.
     * @see ConnectedScreenConfiguration.Builder#setEnableDisconnectFunction(boolean)
     */
    public boolean isDisconnectFunctionEnabled() {
        return disconnectFunctionEnabled;
    }

    /**
     * @return if the Connected Screen will be positioned randomly on the vehicle screen or not
     */
    public boolean isRandomPositioningEnabled() {
        return randomPositioningEnabled;
    }

    /**
     * @return <code>true</code> if the custom application introduction text is shown on the connected screen,
     * and <code>false</code> if not
     */
    public boolean isShowingConnectionInfoEnabled() {
        return showingConnectionInfoEnabled;
    }

    /**
     * @return if the Connected screen is visible or not
     */
    public boolean isVisible() {
        return visible;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The position of each flag here defines the index read in the Parcel constructor; change
        // both together.
        final boolean[] visible_disconnectEnabled_randomPosEnabledPdStrings =
                new boolean[]{visible, disconnectFunctionEnabled, randomPositioningEnabled,
                        showingConnectionInfoEnabled};
        dest.writeBooleanArray(
                visible_disconnectEnabled_randomPosEnabledPdStrings);
        dest.writeString(titleText);
        if (centralIconView != null) {
            // A null view is written as a null entry, which the reader returns as null.
            dest.writeParcelable(centralIconView, flags);
        } else {
            dest.writeParcelable(null, flags);
        }
        dest.writeString(iconBottomText);
        dest.writeString(changeToPhoneModeText);
        if (phoneModeIconView != null) {
            dest.writeParcelable(phoneModeIconView, flags);
        } else {
            dest.writeParcelable(null, flags);
        }
        dest.writeString(phoneModeDescriptionText);
        // The colour must stay last, matching the final read in the Parcel constructor.
        dest.writeInt(backViewColor);
    }

    /**
     * Checked only when disconnect is enabled; then the icon view and non-empty hint and
     * description texts are all required.
     */
    private void checkDisconnectFunction() {
        if (disconnectFunctionEnabled
                && (phoneModeIconView == null || changeToPhoneModeText == null
                || changeToPhoneModeText.isEmpty()
                || phoneModeDescriptionText == null
                || phoneModeDescriptionText.isEmpty())) {
            throw new IllegalStateException(
                    "To configure the disconnect function it is necessary to provide: hint text (changeToPhoneModeText),"
                            + " description (phoneModeDescriptionText) and the remote view with the proper icon (phoneModeIconView)."
            );
        }
    }

    /**
     * Builder to configure the {@link ConnectedScreenConfiguration}.
     * Use this class in order to modify the Connected Screen elements which are shown on the vehicle head unit.
     */
    public static class Builder {
        /**
         * Setters mutate this one instance and build() returns it, so setter calls after build()
         * change the built object.
         */
        private final ConnectedScreenConfiguration config = new ConnectedScreenConfiguration();

        /**
         * Create a {@link ConnectedScreenConfiguration} with the current configuration attributes.
         *
         * @return the connected screen configuration
         */
        public ConnectedScreenConfiguration build() {
            // Throws IllegalStateException when disconnect is enabled without its icon view, hint
            // and description.
            validateConfiguration(config);
            return config;
        }

        /**
         * Define the custom color of the Connected Screen background.
         *
         * @param gyColor the background color
         * @return the builder object to be used
         */
        public Builder setBackViewColor(int gyColor) {
            // Any ARGB int is accepted; no range check.
            setBackViewColor2(config, gyColor);
            return this;
        }


        /**
         * Setter for the remote wrapper of the custom icon shown in the center of the connected screen.
         *
         * @param logoView remote wrapper for the custom central icon view
         * @return the builder object to be used
         */
        public Builder setCentralIconView(RemoteViews logoView) {
            setCentralIconView2(config, logoView);
            return this;
        }

        /**
         * Setter for the text showed above the Phone-mode icon.
         *
         * @param changeToPhoneModeText the text
         * @return the builder object to be used
         */
        public Builder setChangeToPhoneModeText(String changeToPhoneModeText) {
            setChangeToPhoneModeText2(config, changeToPhoneModeText);
            return this;
        }

        /**
         * Enable/disable the disconnect function on the connected screen.
         * <p/> <b><code>Note:</code></b> in order to be able to enable this feature,
         * it is necessary to provide all the following elements:
         * <ul>
         * <li>{@link ConnectedScreenConfiguration.Builder#setPhoneModeDescriptionText(String)}</li>
         * <li>{@link ConnectedScreenConfiguration.Builder#setChangeToPhoneModeText(String)}</li>
         * <li>{@link ConnectedScreenConfiguration.Builder#setPhoneModeIconView(RemoteViews)}</li>
         * </ul>
         *
         * @param isEnabled is it enabled or not
         * @return the builder object to be used
         */
        public Builder setEnableDisconnectFunction(boolean isEnabled) {
            // The required texts and icon are checked in build(), so setters may be called in any
            // order.
            setDisconnectFunctionEnabled(config, isEnabled);
            return this;
        }

        /**
         * Enables or disables the random positioning of the connected screen.
         *
         * @param isEnabled if is enabled or not
         * @return the builder object to be used
         */
        public Builder setEnableRandomPositioning(boolean isEnabled) {
            setRandomPositioningEnabled(config, isEnabled);
            return this;
        }

        /**
         * Defines if the custom applications short text is shown on the connected screen.
         *
         * @param isEnabled if the text will be shown or not
         * @return the builder object to be used
         */
        public Builder setEnableShowingConnectionInfoText(boolean isEnabled) {
            setShowingConnectionInfoEnabled(config, isEnabled);
            return this;
        }

        /**
         * Setter for the text showed below the central icon.
         *
         * @param iconBottomText the text
         * @return the builder object to be used
         */
        public Builder setIconBottomText(String iconBottomText) {
            setIconBottomText2(config, iconBottomText);
            return this;
        }

        /**
         * Show the Connected screen (true) or hide it (false).
         *
         * @param isVisible if the Connected screen is visible or not
         * @return the builder object to be used
         */
        public Builder setIsVisible(boolean isVisible) {
            setVisible(config, isVisible);
            return this;
        }

        /**
         * Setter for the text showed below the Phone-mode icon.
         *
         * @param phoneModeDescTxt the text
         * @return the builder object to be used
         */
        public Builder setPhoneModeDescriptionText(String phoneModeDescTxt) {
            setPhoneModeDescriptionText2(config, phoneModeDescTxt);
            return this;
        }

        /**
         * Setter for the remote wrapper for the Phone-mode icon of the connected screen view.
         *
         * @param logoView the remote wrapper
         * @return the builder object to be used
         */
        public Builder setPhoneModeIconView(RemoteViews logoView) {
            setPhoneModeIconView2(config, logoView);
            return this;
        }

        /**
         * Setter for the title text of the connected screen
         *
         * @param textTitle the text string
         * @return the builder object to be used
         */
        public Builder setTitleText(String textTitle) {
            setTitleText2(config, textTitle);
            return this;
        }
    }

    /**
     * These static setters write fields directly with no validation; only build() validates.
     */
    static void setCentralIconView2(final ConnectedScreenConfiguration screenConfiguration,
                                           final RemoteViews logoView) {
        screenConfiguration.centralIconView = logoView;
    }

    static void setChangeToPhoneModeText2(final ConnectedScreenConfiguration screenConfiguration,
                                                 final String changeToPhoneModeText) {
        screenConfiguration.changeToPhoneModeText = changeToPhoneModeText;
    }

    static void setDisconnectFunctionEnabled(final ConnectedScreenConfiguration screenConfiguration,
                                                    final boolean isEnabled) {
        screenConfiguration.disconnectFunctionEnabled = isEnabled;
    }

    static void setIconBottomText2(final ConnectedScreenConfiguration screenConfiguration,
                                          final String iconBottomText) {
        screenConfiguration.iconBottomText = iconBottomText;
    }

    static void setPhoneModeDescriptionText2(final ConnectedScreenConfiguration screenConfiguration,
                                                    final String phoneModeDescriptionText) {
        screenConfiguration.phoneModeDescriptionText = phoneModeDescriptionText;
    }

    static void setPhoneModeIconView2(final ConnectedScreenConfiguration screenConfiguration,
                                             final RemoteViews phoneModeIconView) {
        screenConfiguration.phoneModeIconView = phoneModeIconView;
    }

    static void setRandomPositioningEnabled(final ConnectedScreenConfiguration screenConfiguration,
                                                   final boolean isEnabled) {
        screenConfiguration.randomPositioningEnabled = isEnabled;
    }

    static void setShowingConnectionInfoEnabled(final ConnectedScreenConfiguration screenConfiguration,
                                                       final boolean isEnabled) {
        screenConfiguration.showingConnectionInfoEnabled = isEnabled;
    }

    static void setTitleText2(final ConnectedScreenConfiguration screenConfiguration,
                                     final String textTitle) {
        screenConfiguration.titleText = textTitle;
    }

    static void setVisible(final ConnectedScreenConfiguration screenConfiguration,
                           final boolean visible) {
        screenConfiguration.visible = visible;
    }

    static void setBackViewColor2(final ConnectedScreenConfiguration screenConfiguration,
                                         final int backViewBackgroundColor) {
        screenConfiguration.backViewColor = backViewBackgroundColor;
    }

    /**
     * Only the disconnect function is validated; all other fields may stay null.
     */
    static void validateConfiguration(final ConnectedScreenConfiguration screenConfiguration) {
        // Validate the Disconnect function.
        screenConfiguration.checkDisconnectFunction();
    }
}
