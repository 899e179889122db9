/*
 * Shows the current user's addresses in a RecyclerView backed by mValues, and lets them be added,
 * edited, set as default and deleted through dialogs. Each action sends an AddressService request
 * on an io thread and handles the response on the main thread. loadData fills mValues through
 * handleResult; create and update reload the whole list on success, while delete removes the entry
 * locally. Every request first needs a current user from UserHelper and does nothing without one,
 * and server errors go through handleError. In choose mode a tap returns the address instead of
 * opening the operation dialog.
 */
package life.z_turn.app.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import life.z_turn.app.R;
import life.z_turn.app.activity.base.BaseDetailActivity;
import life.z_turn.app.adapter.AddressRecyclerViewAdapter;
import life.z_turn.app.adapter.ListItemSpacesDecoration;
import life.z_turn.app.entity.AddressEntity;
import life.z_turn.app.entity.CreatedEntity;
import life.z_turn.app.entity.DeletedEntity;
import life.z_turn.app.entity.ErrorEntity;
import life.z_turn.app.entity.ResultsEntity;
import life.z_turn.app.entity.SimpleUserEntity;
import life.z_turn.app.entity.UpdatedEntity;
import life.z_turn.app.helper.UserHelper;
import life.z_turn.app.net.RetrofitManager;
import life.z_turn.app.service.AddressService;
import life.z_turn.app.util.JSONUtil;
import life.z_turn.app.util.ProgressDialogUtil;
import life.z_turn.app.util.StringUtil;
import life.z_turn.app.util.ToastUtil;

import okhttp3.ResponseBody;

import retrofit2.Response;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

/**
 * 我的收货地址：列表、新增、编辑、删除、设为默认。
 * 以 extra "isChooseMode" = true 启动时为选择模式：点击地址即以 RESULT_OK 返回，
 * 结果的 Bundle extra "data" 中以 "address" 存放所选的 AddressEntity
 */
public class AddressActivity extends BaseDetailActivity implements AddressRecyclerViewAdapter.OnListFragmentInteractionListener, View.OnClickListener {

    /**
     * Shared with the adapter and holding the last loaded list. The callbacks treat an empty list
     * as "nothing shown yet", which picks the error view over a toast.
     */
    private List<AddressEntity> mValues;
    private AddressRecyclerViewAdapter mAdapter;
    /**
     * Shown only when a load or a delete leaves the list empty, and hidden otherwise.
     */
    private View mLayoutEmptyData;
    /**
     * Read once from the intent. It changes the title and what a tap on a row does.
     */
    private boolean mIsChooseMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData must run before initView, because the adapter is built around the mValues list.
        initData();
        initView();
        // The progress view stays up until a loadData callback hides it or replaces it with the
        // error view.
        showProgressView();
        loadData();
    }

    @Override
    protected int setLayoutResId() {
        return R.layout.activity_address;
    }

    private void initData() {
        mValues = new ArrayList<>();
        // A missing extra counts as false, so a plain launch opens the managing mode.
        mIsChooseMode = getIntent().getBooleanExtra("isChooseMode", false);
    }

    private void initView() {
        // Only choose mode changes the title; otherwise the title set by the base screen stays.
        if (mIsChooseMode) {
            getSupportActionBar().setTitle(R.string.title_choose_address);
        }
        mLayoutEmptyData = findViewById(R.id.layout_empty_data);
        // mLayoutNetworkError is inherited from BaseDetailActivity; a tap on it goes to onClick
        // below, which retries the load.
        mLayoutNetworkError.setOnClickListener(this);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new ListItemSpacesDecoration(this, R.drawable.item_divider));
        // The adapter shares mValues, so the list is only ever cleared or appended and never
        // reassigned.
        mAdapter = new AddressRecyclerViewAdapter(mValues, this);
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Every load fetches the whole list and replaces what is shown. Without a current user, no
     * request is made.
     */
    private void loadData() {
        SimpleUserEntity user = UserHelper.getCurrentUser(this);
        if (user == null) return;

        // subscribeOn moves the request onto an io thread and observeOn brings the callbacks back
        // to the main thread, so they can touch views and mValues directly.
        RetrofitManager.create(AddressService.class)
                .findAddresses(user.getId(), user.getSessionToken())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Response<ResultsEntity<AddressEntity>>>() {
                    // Left empty: onNext and onError already cover every outcome of this single
                    // response.
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // The list already shown stays; only a first load switches to the error
                        // view.
                        if (mValues.isEmpty()) {
                            showNetworkErrorView();
                        } else {
                            hideProgressView();
                            ToastUtil.show(AddressActivity.this, R.string.network_error_tip);
                        }
                    }

                    @Override
                    public void onNext(Response<ResultsEntity<AddressEntity>> response) {
                        // A 2xx status counts as success; its results replace the whole list.
                        if (response.isSuccess()) {
                            hideProgressView();
                            handleResult(response.body().getResults());
                        } else {
                            // On a non-2xx status the first load shows the error view while a
                            // reload keeps the list, and in both cases handleError shows the
                            // server's message, which for code 103 also signs out and closes.
                            if (mValues.isEmpty()) {
                                showNetworkErrorView();
                            } else {
                                hideProgressView();
                            }
                            handleError(response.errorBody());
                        }
                    }
                });
    }

    /**
     * Clears and refills in place so the adapter keeps the same list. For example, if 3 addresses
     * are shown and the reload returns 0, the list is emptied, the adapter is told and the empty
     * layout appears.
     */
    private void handleResult(List<AddressEntity> results) {
        mValues.clear();
        mValues.addAll(results);
        mAdapter.notifyDataSetChanged();
        mLayoutEmptyData.setVisibility(mValues.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Maps the server's error code to a message. The body can be read only once, and a read
     * failure falls back to the generic message. Code 103 also signs the user out and closes this
     * screen.
     */
    private void handleError(ResponseBody errorBody) {
        try {
            String json = errorBody.string();
            ErrorEntity error = JSONUtil.JSONString2Bean(json, ErrorEntity.class);
            // Any code other than 103 gets only the generic message and the screen stays open.
            switch (error.getCode()) {
                case 103:
                    ToastUtil.show(this, R.string.unauthorized);
                    UserHelper.logout(this);
                    finish();
                    break;
                default:
                    ToastUtil.show(this, R.string.unknow_error);
                    break;
            }
        } catch (IOException e) {
            ToastUtil.show(this, R.string.unknow_error);
        }
    }

    /**
     * Called by the adapter with the tapped address. Choose mode ends this screen with it, and
     * otherwise the edit, set-default and delete dialog opens.
     */
    @Override
    public void onListFragmentInteraction(AddressEntity item) {
        if (mIsChooseMode) {
            // The caller reads the address from a Bundle under "data", not from the intent itself.
            Bundle bundle = new Bundle();
            bundle.putSerializable("address", item);
            Intent intent = new Intent();
            intent.putExtra("data", bundle);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            showOperationDialog(item);
        }
    }

    private void showOperationDialog(final AddressEntity item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The indices follow the order of the array: 0 edit, 1 set as default, 2 delete.
        builder.setItems(new String[]{"编辑", "设为默认", "删除"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        showEditDialog(item);
                        break;
                    case 1:
                        // Set as default sends a copy with the flag at 1, so the shown item keeps
                        // its old flag until the reload replaces the list.
                        AddressEntity address = copyOf(item);
                        address.setIsDefault(1);
                        updateAddress(address);
                        break;
                    case 2:
                        // Deleting needs a second confirmation; only the positive button calls
                        // deleteAddress, and the null negative listener just closes the dialog.
                        AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(AddressActivity.this);
                        deleteBuilder.setTitle("提醒");
                        deleteBuilder.setMessage("客官，确定删除该收货地址？");
                        deleteBuilder.setNegativeButton("取消", null);
                        deleteBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteAddress(item);
                            }
                        });
                        deleteBuilder.show();
                        break;
                }
            }
        }).show();
    }

    /**
     * Adds an address when item is null, otherwise edits a copy of item. The list entry itself is
     * changed only by the reload after a successful request.
     */
    private void showEditDialog(final AddressEntity item) {
        // Inflated with no parent because the dialog supplies its own container once setView is
        // called.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_edit_address, null);
        final EditText editConsignee = (EditText) view.findViewById(R.id.edit_consignee);
        final EditText editPhone = (EditText) view.findViewById(R.id.edit_phone);
        final EditText editAddress = (EditText) view.findViewById(R.id.edit_address);
        final CheckBox checkDefault = (CheckBox) view.findViewById(R.id.check_default_address);
        if (item != null) {
            editConsignee.setText(item.getConsignee());
            editPhone.setText(item.getPhone());
            editAddress.setText(item.getAddress());
            // Only the value 1 checks the box; any other flag value leaves it unchecked.
            checkDefault.setChecked(item.getIsDefault() == 1);
        } else {
            // A user's first address is offered as the default.
            checkDefault.setChecked(mValues.isEmpty());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(item == null ? "新增收货地址" : "编辑收货地址");
        builder.setView(view);
        builder.setNegativeButton("取消", null);
        builder.setPositiveButton("保存", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String consignee = editConsignee.getText().toString().trim();
                String phone = editPhone.getText().toString().trim();
                String addressText = editAddress.getText().toString().trim();
                // All three fields must be non-empty after trimming; otherwise a toast is shown
                // and no request is sent.
                if (StringUtil.isEmpty(consignee) || StringUtil.isEmpty(phone)
                        || StringUtil.isEmpty(addressText)) {
                    ToastUtil.show(AddressActivity.this, "\uD83D\uDE0A客官请填写完整的收货信息");
                    return;
                }
                // A new entity carries no id, while the copy keeps item's id, which updateAddress
                // puts in the request.
                AddressEntity address = item == null ? new AddressEntity() : copyOf(item);
                address.setConsignee(consignee);
                address.setPhone(phone);
                address.setAddress(addressText);
                // The checkbox maps to the same 1 or 0 flag that the dialog reads back when an
                // address is edited.
                address.setIsDefault(checkDefault.isChecked() ? 1 : 0);
                if (item == null) {
                    createAddress(address);
                } else {
                    updateAddress(address);
                }
            }
        });
        builder.show();
    }

    /**
     * Only id, consignee, phone, address and the default flag are carried over to the new entity,
     * so the list entry is never changed through the copy.
     */
    private AddressEntity copyOf(AddressEntity item) {
        AddressEntity address = new AddressEntity();
        address.setId(item.getId());
        address.setConsignee(item.getConsignee());
        address.setPhone(item.getPhone());
        address.setAddress(item.getAddress());
        address.setIsDefault(item.getIsDefault());
        return address;
    }

    /**
     * Sends a new address for the current user. The new entry appears only through the reload that
     * follows, so the list holds only what the server returned.
     */
    private void createAddress(AddressEntity address) {
        SimpleUserEntity user = UserHelper.getCurrentUser(this);
        if (user == null) return;

        RetrofitManager.create(AddressService.class)
                .createAddress(user.getId(), user.getSessionToken(), address)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Action0() {
                    // Runs when subscribe is called; because this sits after subscribeOn, it runs
                    // on the calling thread, the main thread of the dialog click, so the progress
                    // dialog can be shown here.
                    @Override
                    public void call() {
                        ProgressDialogUtil.show(AddressActivity.this);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Response<CreatedEntity>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        ProgressDialogUtil.dismiss();
                        ToastUtil.show(AddressActivity.this, R.string.network_error_tip);
                    }

                    @Override
                    public void onNext(Response<CreatedEntity> response) {
                        ProgressDialogUtil.dismiss();
                        if (response.isSuccess()) {
                            ToastUtil.show(AddressActivity.this, "添加成功");
                            // The reload runs without the progress view; the list changes when its
                            // response arrives.
                            loadData();
                        } else {
                            handleError(response.errorBody());
                        }
                    }
                });
    }

    /**
     * Used both by the edit dialog and by set as default. The address id picks the entry to change
     * and the whole entity is sent as the new content.
     */
    private void updateAddress(AddressEntity address) {
        SimpleUserEntity user = UserHelper.getCurrentUser(this);
        if (user == null) return;

        RetrofitManager.create(AddressService.class)
                .updateAddress(user.getId(), user.getSessionToken(), address.getId(), address)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        ProgressDialogUtil.show(AddressActivity.this);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Response<UpdatedEntity>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        ProgressDialogUtil.dismiss();
                        ToastUtil.show(AddressActivity.this, R.string.network_error_tip);
                    }

                    @Override
                    public void onNext(Response<UpdatedEntity> response) {
                        ProgressDialogUtil.dismiss();
                        if (response.isSuccess()) {
                            ToastUtil.show(AddressActivity.this, "保存成功");
                            // Reloaded, because making one address the default clears the flag
                            // on the others.
                            loadData();
                        } else {
                            handleError(response.errorBody());
                        }
                    }
                });
    }

    /**
     * Deletes by id only. On success the entry is removed from the list locally rather than by a
     * reload.
     */
    private void deleteAddress(final AddressEntity item) {
        SimpleUserEntity user = UserHelper.getCurrentUser(this);
        if (user == null) return;

        RetrofitManager.create(AddressService.class)
                .deleteAddress(user.getId(), user.getSessionToken(), item.getId())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        ProgressDialogUtil.show(AddressActivity.this);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Response<DeletedEntity>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        ProgressDialogUtil.dismiss();
                        ToastUtil.show(AddressActivity.this, R.string.network_error_tip);
                    }

                    @Override
                    public void onNext(Response<DeletedEntity> response) {
                        ProgressDialogUtil.dismiss();
                        if (response.isSuccess()) {
                            ToastUtil.show(AddressActivity.this, "删除成功");
                            // item is the same object taken from mValues, so this removes it from
                            // the list the adapter shows.
                            mValues.remove(item);
                            // The adapter is told about the whole list, and the empty layout is
                            // updated, since the last entry may just have been removed.
                            mAdapter.notifyDataSetChanged();
                            mLayoutEmptyData.setVisibility(mValues.isEmpty() ? View.VISIBLE : View.GONE);
                        } else {
                            handleError(response.errorBody());
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // Only the network error view is handled; any other view passed here is ignored.
        switch (v.getId()) {
            // Retry from the network error view, with the progress view shown again while loading.
            case R.id.layout_network_error:
                showProgressView();
                loadData();
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_address, menu);
        return true;
    }

    /**
     * Up closes the screen, the add action opens the edit dialog with null to create an address,
     * and every other item goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_add_address) {
            showEditDialog(null);
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
