/*
 * Runs the order checkout dialog. It fills spinners from DatabaseManager with the customer's
 * phones and with either delivery addresses or pickup restaurants, and it copies the user's
 * choices into the "Id" SharedPreferences file. On save it checks the change amount, address and
 * phone, writes the assembled address, phone and details strings to the same preferences, and
 * starts the supplied thread behind the supplied progress dialog. The preference keys
 * phoneCheckedId, addressCheckedId, regionId, name and totalPrice are the state shared by the
 * listeners, the refresh methods and prepareOrder. The constructor builds the views, then fills
 * them, then attaches listeners.
 */
package com.meltatec.tdapp1;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.meltatec.delivery.db.DatabaseManager;
import com.meltatec.delivery.model.old.Addresses;
import com.meltatec.delivery.model.old.Phone;
import com.meltatec.delivery.model.old.Restaurants;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class BasketDialog {

    /**
     * Context for every dialog, toast, adapter and preferences lookup in this class.
     */
    Activity context;
    Dialog orderDialog;
    /**
     * Time picker. Its getDate() text is shown in timeText and goes into the order details string.
     */
    BasketTimeDialog timeDialog;
    /**
     * The progress dialog is shown and the thread started only after prepareOrder succeeds; a Java
     * Thread can be started only once.
     */
    ProgressDialog progress;
    Thread sendOrderThread;
    public enum DeliveryType {
        Delivery, Pickup
    }

    /**
     * Set to Delivery in the constructor. refreshDialog and setListeners read it to choose
     * addresses or restaurants and to hide the change field for pickup.
     */
    DeliveryType deliveryType;

    public BasketDialog(Activity activity, ProgressDialog progress, Thread sendOrderThread) {
        context = activity;
        this.progress = progress;
        this.sendOrderThread = sendOrderThread;
        orderDialog = new Dialog(activity);
        timeDialog = new BasketTimeDialog(context);
        orderDialog.setTitle("Оформление заказа:");
        // The layout must be set before refreshDialog and setListeners, because both look up views
        // in it.
        orderDialog.setContentView(R.layout.basket_dialog_layout);
        deliveryType = DeliveryType.Delivery;

        refreshDialog();
        setListeners();
    }


    private void setListeners(){
        Spinner phoneSpinner = (Spinner) orderDialog.findViewById(R.id.phoneSpinner);
        // A real phone's position is also its index in getAllPhone, because refreshPhones lists
        // the phones in that order and then adds "добавить". For phones A (id 7) and B (id 9) the
        // items are A, B, добавить, so position 1 stores 9.
        phoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                // With a single entry, only "добавить" exists, and the Spinner selects it on its
                // own at layout. Opening the add dialog here would pop it up unasked, so a tap on
                // the shown view opens it instead. setSelection may report it before any view is
                // shown (view null); the layout that shows the view reports it again.
                if(parent.getAdapter().getCount() != 1){
                    // the last item is the "add" entry
                    if (position == (parent.getAdapter().getCount() - 1)) {
                        ProfileActivity.Dialogs.getAddPhoneDialog(context, null).show();
                    } else {
                        List<Phone> phones = DatabaseManager.getInstance().getAllPhone();
                        context.getSharedPreferences("Id", context.MODE_PRIVATE).edit().putInt("phoneCheckedId", phones.get(position).getId()).commit();
                        // Rebuilds the extra-phone spinner so that it leaves out the newly checked
                        // phone.
                        refreshExtraPhones();
                    }
                }else if(view != null){
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ProfileActivity.Dialogs.getAddPhoneDialog(context, null).show();
                        }
                    });
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        Spinner addressSpinner = (Spinner) orderDialog.findViewById(R.id.addressSpinner);
        // The listener is attached only in Delivery mode. There the list ends with "добавить"; the
        // pickup list of restaurants has no such entry, so this position mapping would not fit it.
        if(deliveryType == DeliveryType.Delivery) {
            addressSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                    if(parent.getAdapter().getCount() != 1) {
                        if (position == (parent.getAdapter().getCount() - 1)) {
                            ProfileActivity.Dialogs.getAddAddressDialog(context, null).show();
                        } else {
                            int regionId = context.getSharedPreferences("Id", context.MODE_PRIVATE).getInt("regionId", 0);
                            // This is the same region query as refreshDeliveryAddresses, so the
                            // position indexes the same list the spinner was built from.
                            List<Addresses> addresses = DatabaseManager.getInstance().getAddressesWithRegion(regionId);
                            context.getSharedPreferences("Id", context.MODE_PRIVATE).edit().putInt("addressCheckedId", addresses.get(position).getId()).commit();
                        }
                    }else if(view != null){
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ProfileActivity.Dialogs.getAddAddressDialog(context, null).show();
                            }
                        });
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        TextView timeText = (TextView) orderDialog.findViewById(R.id.timeText);
        // The text is not updated when the time dialog closes; only refreshTimes sets it.
        timeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeDialog.show();
            }
        });
        Button cancelButton = (Button) orderDialog.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderDialog.cancel();
            }
        });
        Button saveButton = (Button) orderDialog.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no total is stored, the total is 0 and any amount of zero or more passes the
                // check below.
                int totalPrice = context.getSharedPreferences("Id", context.MODE_PRIVATE).getInt("totalPrice", 0);
                String oddMoney = ((EditText) orderDialog.findViewById(R.id.oddMoney)).getText().toString();
                // Empty means no change amount was given. Otherwise it must cover the order: with
                // a total of 850, entering 500 is refused and 1000 is accepted. Compared as a
                // BigInteger, since the digits may run past an int.
                if(oddMoney.length() != 0 && new BigInteger(oddMoney).compareTo(BigInteger.valueOf(totalPrice)) < 0) {
                    Toast.makeText(context, "Введенная сумма сдачи должна быть не меньше суммы заказа: " + String.valueOf(totalPrice) + " р.", Toast.LENGTH_SHORT).show();
                }else {
                    // prepareOrder shows its own toast on failure, so the dialog stays open for
                    // correction.
                    if (prepareOrder()){
                        orderDialog.dismiss();
                        // The dialog is made non-cancelable so the wait cannot be dismissed while
                        // the thread runs. Every value prepareOrder wrote was committed before
                        // this point.
                        progress.show();
                        progress.setCancelable(false);
                        sendOrderThread.start();
                    }
                }
            }
        });
        // INVISIBLE still takes up layout space, so the change field is also shrunk to zero
        // height; only the title keeps its space.
        if(deliveryType == DeliveryType.Pickup) {
            TextView text = (TextView) orderDialog.findViewById(R.id.oddMoneyTitle);
            text.setVisibility(View.INVISIBLE);
            EditText editText = (EditText) orderDialog.findViewById(R.id.oddMoney);
            ViewGroup.LayoutParams params = editText.getLayoutParams();
            params.height = 0;
            editText.setLayoutParams(params);
            editText.setVisibility(View.INVISIBLE);
        }

        EditText fullNameEdit = (EditText) orderDialog.findViewById(R.id.name);
        // Each edit is stored at once. refreshName restores it on the next refresh, and
        // prepareOrder reads the name from preferences, not from the field.
        fullNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                context.getSharedPreferences("Id", context.MODE_PRIVATE).edit().putString("name", s.toString()).commit();
            }
        });
    }

    /**
     * Rebuilds every view from the database and preferences; it is public so the lists can be
     * refilled after the stored data changes.
     */
    public void refreshDialog(){
        refreshName();
        refreshPhones();
        refreshExtraPhones();
        refreshTimes();
        if(deliveryType == DeliveryType.Delivery)
            refreshDeliveryAddresses();
        else
            refreshPickupAddresses();
    }

    private void refreshTimes(){
        TextView timeText = (TextView) orderDialog.findViewById(R.id.timeText);
        // Shows the time dialog's current value.
        timeText.setText(timeDialog.getDate());
    }

    /**
     * Lists restaurant titles for the stored region, with no "добавить" entry and no restored
     * selection. If the region has no restaurants, the spinner keeps whatever adapter it had.
     */
    private void refreshPickupAddresses(){
        Spinner addressSpinner = (Spinner) orderDialog.findViewById(R.id.addressSpinner);
        ArrayList<String> addressesList = new ArrayList<String>();
        TextView address = (TextView) orderDialog.findViewById(R.id.address);
        address.setText("РЕСТОРАН:");

        int regionId = context.getSharedPreferences("Id", context.MODE_PRIVATE).getInt("regionId", 0);
        List<Restaurants> rests = DatabaseManager.getInstance().getAllShops(regionId);
        if (rests != null && rests.size() != 0) {
            for (int i = 0; i < rests.size(); i++) {
                Restaurants row = rests.get(i);
                addressesList.add(row.getTitle());
            }
            ArrayAdapter<String> addressesAdapter = new ArrayAdapter<String>(context, R.layout.cities_listview_element, addressesList);
            addressesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            addressSpinner.setAdapter(addressesAdapter);
        }
    }

    /**
     * Lists each address as "street, house" and then "добавить". The stored addressCheckedId is
     * reselected by matching ids. If no id matches, position stays 0: the first address, or
     * "добавить" when the region has none.
     */
    private void refreshDeliveryAddresses(){
        Spinner addressSpinner = (Spinner) orderDialog.findViewById(R.id.addressSpinner);
        ArrayList<String> addressesList = new ArrayList<String>();
        TextView address = (TextView) orderDialog.findViewById(R.id.address);
        address.setText("адрес:");

        int regionId = context.getSharedPreferences("Id", context.MODE_PRIVATE).getInt("regionId", 0);
        List<Addresses> addresses = DatabaseManager.getInstance().getAddressesWithRegion(regionId);
        int id = context.getSharedPreferences("Id", context.MODE_PRIVATE)
                .getInt("addressCheckedId", -1);
        int position = 0;
        if (addresses != null && addresses.size() != 0) {
            for (int i = 0; i < addresses.size(); i++) {
                Addresses row = addresses.get(i);
                StringBuilder addrStr = new StringBuilder();
                addrStr.append(row.getStreet()).append(", ").append(row.getHouse());
                addressesList.add(addrStr.toString());
                if (row.getId() == id) {
                    position = i;
                }
            }
        }
        addressesList.add("добавить");
        ArrayAdapter<String> addressesAdapter = new ArrayAdapter<String>(context, R.layout.cities_listview_element, addressesList);
        addressesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        addressSpinner.setAdapter(addressesAdapter);
        // The Spinner reports this selection to the listener. With two addresses and a stored id
        // equal to the second one's id, position is 1.
        addressSpinner.setSelection(position);
    }

    /**
     * Works like refreshDeliveryAddresses: phones from getAllPhone in order, then "добавить", with
     * phoneCheckedId reselected by id and position 0 as the fallback.
     */
    private void refreshPhones(){
        Spinner phoneSpinner = (Spinner) orderDialog.findViewById(R.id.phoneSpinner);
        ArrayList<String> phonesList = new ArrayList<String>();

        List<Phone> phones = DatabaseManager.getInstance().getAllPhone();
        int id = context.getSharedPreferences("Id", context.MODE_PRIVATE)
                .getInt("phoneCheckedId", -1);
        int position = 0;
        if (phones != null && phones.size() != 0) {
            for (int i = 0; i < phones.size(); i++) {
                phonesList.add(phones.get(i).getPhone());
                if (id ==  phones.get(i).getId()){
                    position = i;
                }
            }
        }
        phonesList.add("добавить");
        ArrayAdapter<String> phoneAdapter = new ArrayAdapter<String>(context, R.layout.cities_listview_element, phonesList);
        phoneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        phoneSpinner.setAdapter(phoneAdapter);
        phoneSpinner.setSelection(position);
    }

    /**
     * Fills the second phone spinner with the phones not chosen in the main spinner. For ids 3, 5,
     * 8 with 5 checked it lists 3 and 8; with nothing checked (-1) it skips index 0 and lists 5
     * and 8.
     */
    private void refreshExtraPhones(){
        Spinner phoneSpinner = (Spinner) orderDialog.findViewById(R.id.phoneExtraSpinner);
        ViewGroup.LayoutParams params = phoneSpinner.getLayoutParams();
        ArrayList<String> phonesList = new ArrayList<String>();

        List<Phone> phones = DatabaseManager.getInstance().getAllPhone();
        int id = context.getSharedPreferences("Id", context.MODE_PRIVATE)
                .getInt("phoneCheckedId", -1);
        // A second phone exists only with two or more phones. Otherwise the label and spinner are
        // hidden and collapsed to zero height, because INVISIBLE alone keeps their space.
        if(phones != null && phones.size() > 1){
            ((TextView)orderDialog.findViewById(R.id.phoneExtra)).setVisibility(View.VISIBLE);
            phoneSpinner.setVisibility(View.VISIBLE);
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }else{
            ((TextView)orderDialog.findViewById(R.id.phoneExtra)).setVisibility(View.INVISIBLE);
            phoneSpinner.setVisibility(View.INVISIBLE);
            params.height = 0;
        }
        phoneSpinner.setLayoutParams(params);

        // every phone except the checked one (or the first one if none is checked)
        for (int i = 0; i < phones.size(); i++){
            if((id != -1 && id != phones.get(i).getId()) || (id == -1 && i != 0)) {
                phonesList.add(phones.get(i).getPhone());
            }
        }
        ArrayAdapter<String> phoneAdapter = new ArrayAdapter<String>(context, R.layout.cities_listview_element, phonesList);
        phoneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        phoneSpinner.setAdapter(phoneAdapter);
    }

    /**
     * Restores the name that the name field's watcher saved; an empty string if none was saved.
     */
    private void refreshName(){
        String name = context.getSharedPreferences("Id", context.MODE_PRIVATE).getString("name", "");
        ((EditText)orderDialog.findViewById(R.id.name)).setText(name);
    }

    /**
     * Returns true only if a stored address and a real phone selection both exist; otherwise it
     * shows a toast naming what is missing. The address is checked first, so a missing address is
     * reported even if the phone is missing too.
     */
    private boolean prepareOrder(){
        boolean result = true;
        // All writes share one editor, and each put is followed by commit, so every value is on
        // disk before the method returns.
        SharedPreferences.Editor editor = context.getSharedPreferences("Id", context.MODE_PRIVATE).edit();
        StringBuilder addressText = new StringBuilder();
        int addressId = context.getSharedPreferences("Id", context.MODE_PRIVATE).getInt("addressCheckedId", -1);
        if(addressId != -1) {
            Addresses address = DatabaseManager.getInstance().getAddressesWithId(addressId);
            // For street Lenina, house 5 and apartment 12 this builds "ул. Lenina, д. 5, кв. 12".
            // Floor and porch are added only when they are non-null.
            addressText.append("ул. ").append(address.getStreet()).append(", д. ").append(address.getHouse());
            if(address.getApartment() != null) {
                addressText.append(", кв. ").append(address.getApartment());
            }
            if(address.getFloor() != null) {
                addressText.append(", эт. ").append(address.getFloor());
            }
            if(address.getPorch() != null) {
                addressText.append(",  под. ").append(address.getPorch());
            }
            editor.putString("address", addressText.toString()).commit();
            editor.putString("oddMoney", ((EditText) orderDialog.findViewById(R.id.oddMoney)).getText().toString()).commit();
            Spinner phoneSpinner = (Spinner) orderDialog.findViewById(R.id.phoneSpinner);
            // The main phone is whatever text the spinner shows; its id is stored separately as
            // phoneCheckedId.
            String phone = phoneSpinner.getSelectedItem().toString();
            int phoneId = context.getSharedPreferences("Id", context.MODE_PRIVATE).getInt("phoneCheckedId", -1);
            // The last entry is "добавить", which is no phone even when one was checked before.
            if(phoneId != -1 && phoneSpinner.getSelectedItemPosition() != phoneSpinner.getCount() - 1) {
                // With a second phone listed, the stored phone becomes "A, B", where B is the
                // extra spinner's current selection.
                if(((Spinner) orderDialog.findViewById(R.id.phoneExtraSpinner)).getAdapter().getCount() != 0)
                    phone += (", " + ((Spinner) orderDialog.findViewById(R.id.phoneExtraSpinner)).getSelectedItem().toString());
                editor.putString("phone", phone).commit();
                StringBuilder extra = new StringBuilder();
                // Each part of the details string starts with ", ", the first one included. The
                // date is always present; every other part is added only when it is non-empty.
                extra.append(", дата и время доставки: ").append(timeDialog.getDate());
                String name = context.getSharedPreferences("Id", context.MODE_PRIVATE).getString("name", "");
                if(name.length() != 0) extra.append(", имя клиента: ").append(name);
                String email = context.getSharedPreferences("Id", context.MODE_PRIVATE).getString("email", "");
                if(email.length() != 0) extra.append(", email: ").append(email);
                // Flatware count and note are read directly from their fields, so they are not
                // kept between dialog openings the way the name is.
                Editable flatwareCountText = ((EditText) orderDialog.findViewById(R.id.flatwareCount)).getText();
                if(flatwareCountText.length() != 0) extra.append(", количество приборов: ").append(flatwareCountText.toString());
                Editable extraText = ((EditText) orderDialog.findViewById(R.id.extra)).getText();
                if(extraText.length() != 0) extra.append(", примечание: ").append(extraText.toString());
                editor.putString("extra", extra.toString()).commit();
            }else{
                result = false;
                Toast.makeText(context, "Необходимо добавить телефон перед отправкой заказа!", Toast.LENGTH_SHORT).show();
            }
        }else{
            result = false;
            Toast.makeText(context, "Необходимо добавить адрес перед отправкой заказа!", Toast.LENGTH_SHORT).show();
        }
        return result;
    }

    /**
     * Shows the dialog as last filled; call refreshDialog first if the stored data may have
     * changed.
     */
    public void show(){
        orderDialog.show();
    }
}
