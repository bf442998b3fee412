/*
 * Shows a list of in-app packages and runs the purchase flow for them through Google Play billing.
 * onCreateView loads the products from string resources and builds one row per product. Billing
 * exists only in the free edition: when the service connects, each product's SKU is queried, and
 * once every query has answered, the rows are rebuilt on the UI thread. A tap launches the
 * purchase intent with request code 1001. MainActivity forwards the result to
 * onMainActivityResult, which records the purchase in the shared Parcel and redraws the list.
 */
package ch.dolphin.alarm;

import android.app.Activity;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.dolphin.app.Edition;
import ch.dolphin.atur.R;
import ch.dolphin.base.analytics.GoogleAnalyticsController;
import ch.dolphin.base.analytics.GoogleAnalyticsUtils;
import ch.dolphin.base.billing.GoogleBilling;
import ch.dolphin.base.billing.GooglePurchase;
import ch.dolphin.base.billing.GoogleSku;
import ch.dolphin.shop.Parcel;
import ch.dolphin.shop.Product;

import java.util.ArrayList;
import java.util.List;

public class ShopFragment extends Fragment implements GoogleBilling.OnBillingListener, MainActivity.OnMainActvityListener
{
	/**
	 * Singleton store of owned package ids. Rows read it to decide whether a tap buys and which
	 * icon to show, and a completed purchase writes to it.
	 */
	private Parcel parcel;
	/**
	 * Created only in the free edition, so it stays null in other editions; onDestroy checks for
	 * that.
	 */
	private GoogleBilling googleBilling;

	/**
	 * Products in resource order (package1, package2, …), appended by getContent and read by every
	 * row build and every purchase lookup.
	 */
	private List<Product> products = new ArrayList<Product>();
	/**
	 * Counts onPurchasable answers so the layout is redrawn only once all products have answered.
	 */
	private int onPurchasableCounter = 0;

	private LinearLayout linearLayoutContainer;

	@Override
	public void onAttach(final Activity activity)
	{
		super.onAttach(activity);
		// Registering as listener below routes MainActivity's onActivityResult into
		// onMainActivityResult, which is where the purchase intent's result arrives.
		parcel = Parcel.getInstance(activity);

		if (activity instanceof MainActivity)
		{
			((MainActivity)activity).setOnMainActvityListener(this);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Billing is set up only for the free edition, and the billing listener callbacks drive
		// the later redraw.
		if (Edition.getInstance(getActivity()).isFree())
		{
			googleBilling = new GoogleBilling(getActivity());
			googleBilling.setOnBillingListener(this);
			googleBilling.onCreate();
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_shop, container, false);

		// Products must be loaded before setLayout, which builds exactly one row per entry in
		// products.
		getContent();

		linearLayoutContainer = (LinearLayout)view.findViewById(R.id.LinearLayoutShopContainer);

		setLayout();

		setHasOptionsMenu(true);

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		GoogleAnalyticsController.getInstance().trackScreen(getClass().getName());
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Null in non-free editions, where no billing client was created.
		if (googleBilling != null)
		{
			googleBilling.onDestroy();
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();

		// Clears the listener set in onAttach so results are not delivered to a detached fragment.
		if (getActivity() instanceof MainActivity)
		{
			((MainActivity)getActivity()).setOnMainActvityListener(null);
		}
	}

	private void getContent()
	{
		// Probes ids package1 to package8 and stops at the first one without a title string. For
		// example, if titles exist for package1 to package3 but not package4, three products are
		// loaded and package5 onward is never checked.
		for (int i = 1; i < 9; i++)
		{
			String productId = "package" + i;
			int resIdTitle = getResources().getIdentifier("product_" + productId + "_title", "string", getActivity().getPackageName());

			if (resIdTitle != 0)
			{
				GoogleSku googleSku = new GoogleSku();
				googleSku.setProductId(productId);

				Product product = new Product();
				product.setSku(googleSku);
				product.setTitle(getString(resIdTitle));
				// A missing description is not guarded here; only the title's existence is
				// checked.
				product.setDescription(getString(getResources().getIdentifier("product_" + productId + "_description", "string", getActivity().getPackageName())));

				products.add(product);
			}
			else
			{
				break;
			}
		}
	}

	/**
	 * Rebuilds the whole list from scratch. Both onCreateView and the billing callbacks call it,
	 * and removeAllViews keeps rows from piling up.
	 */
	private synchronized void setLayout()
	{
		linearLayoutContainer.removeAllViews();

		for (int i = 0; i < products.size(); i++)
		{
			final Product product = products.get(i);

			LinearLayout linearLayoutElement = new LinearLayout(getActivity());
			linearLayoutElement.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			int padVertical = (int) getResources().getDimension(R.dimen.element_vertical_padding);
			int padHorizontal = (int) getResources().getDimension(R.dimen.element_horizontal_padding);
			linearLayoutElement.setPadding(padHorizontal, padVertical, padHorizontal, padVertical);
			linearLayoutElement.setOrientation(LinearLayout.HORIZONTAL);
			linearLayoutElement.setBackgroundResource(R.drawable.shop_package);

			// Rows are clickable only in the free edition, since googleBilling exists only there.
			if (Edition.getInstance(getActivity()).isFree())
			{

				linearLayoutElement.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Already-owned packages ignore taps, so the same package cannot be bought
						// twice from here.
						if (!parcel.containsPackage(product.getSku().getProductId()))
						{
							if (googleBilling.isBillingSupported("inapp"))
							{
								// The purchase call answers through onPurchase with a
								// PendingIntent rather than opening the purchase screen directly.
								googleBilling.purchase("inapp", product.getSku(), "");
								GoogleAnalyticsUtils.hitEvent("Shop", product.getSku().getProductId(), 1L);
							}
							else
							{
								Snackbar snackbar = Snackbar.make(linearLayoutContainer, R.string.shop_billing_not_available, Snackbar.LENGTH_LONG);
								TextView textViewSnackbar = (TextView)snackbar.getView().findViewById(R.id.snackbar_text);
								textViewSnackbar.setTextColor(getResources().getColor(R.color.app_text_light));
								snackbar.show();
							}

						}
					}
				});
			}

			LinearLayout linearLayoutInfo = new LinearLayout(getActivity());
			// Weight 1 lets the text column take all width left over after the icon.
			linearLayoutInfo.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
			linearLayoutInfo.setOrientation(LinearLayout.VERTICAL);

			linearLayoutElement.addView(linearLayoutInfo);

			ImageView imageView = new ImageView(getActivity());
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.CENTER;
			int leftMargin = (int) getResources().getDimension(R.dimen.shop_icon_left_margin);
			layoutParams.setMargins(leftMargin, 0, 0, 0);
			imageView.setLayoutParams(layoutParams);
			// Shows the purchased icon when the edition is pro or the package is in the parcel;
			// otherwise shows the shop icon.
			imageView.setImageResource((!Edition.getInstance(getActivity()).isPro() && !parcel.containsPackage(product.getSku().getProductId())) ? R.drawable.ic_shop : R.drawable.ic_purchased);

			linearLayoutElement.addView(imageView);

			LinearLayout linearLayoutHeader = new LinearLayout(getActivity());
			linearLayoutHeader.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			linearLayoutHeader.setOrientation(LinearLayout.HORIZONTAL);

			ch.dolphin.widget.TextView textViewTitle = new ch.dolphin.widget.TextView(getActivity());
			textViewTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
			textViewTitle.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);
			textViewTitle.setTypeface(Typeface.BOLD);
			textViewTitle.setText(product.getTitle());

			linearLayoutHeader.addView(textViewTitle);

			ch.dolphin.widget.TextView textViewPrice = new ch.dolphin.widget.TextView(getActivity());
			textViewPrice.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			textViewPrice.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);
			textViewPrice.setTypeface(Typeface.BOLD);
			// Price comes from the SKU, so rows built before the SKU queries finish may show no
			// price until the redraw in onPurchasable.
			textViewPrice.setText(product.getSku().getPrice());

			linearLayoutHeader.addView(textViewPrice);

			linearLayoutInfo.addView(linearLayoutHeader);

			ch.dolphin.widget.TextView textViewDescription = new ch.dolphin.widget.TextView(getActivity());
			textViewDescription.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);
			textViewDescription.setTypeface(Typeface.NORMAL);
			textViewDescription.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			textViewDescription.setText(product.getDescription());

			linearLayoutInfo.addView(textViewDescription);

			linearLayoutContainer.addView(linearLayoutElement);
		}
	}

	@Override
	public void onServiceConnected()
	{
		// Queries each product's SKU. Each query answers via onPurchasable.
		if (googleBilling.isBillingSupported("inapp"))
		{
			for (Product product : products)
			{
				googleBilling.isPurchasable("inapp", product.getSku());
			}
		}
	}

	@Override
	public void onPurchasable(GoogleSku googleSku, boolean purchasable)
	{
		onPurchasableCounter++;
		
		// Redraws once the count reaches the product count. With 3 products, the third answer
		// triggers a single redraw, and the first two do nothing.
		if (onPurchasableCounter == products.size())
		{
			// Billing answers can arrive after the fragment detaches, and they may come off the UI
			// thread, hence the null check and runOnUiThread.
			if (getActivity() != null)
			{
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						setLayout();
					}
				});
			}
		}
	}

	@Override
	public void onPurchasedItems(List<GooglePurchase> googlePurchases, List<GoogleSku> googleSkus)
	{

	}

	@Override
	public void onPurchase(final PendingIntent pendingIntent)
	{
		if (getActivity() != null)
		{
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// Started on the activity, so the result goes to
						// MainActivity.onActivityResult and reaches onMainActivityResult via the
						// listener. 1001 is the request code checked there.
						getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
					}
					catch (IntentSender.SendIntentException e) { }
				}
			});
		}
	}

	@Override
	public void onPurchaseError(int error)
	{

	}

	@Override
	public void onConsume(GooglePurchase googlePurchase, boolean consumed)
	{

	}

	@Override
	public void onMainActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 1001)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// In the Play billing response, 0 is success; any other code or a missing extra
				// (-1) is ignored.
				int responseCode = data.getIntExtra("RESPONSE_CODE", -1);
				if (responseCode == 0)
				{
					String jsonPurchases = data.getStringExtra("INAPP_PURCHASE_DATA");
					// A missing signature is stored as an empty string instead of null.
					String signature = data.getStringExtra("INAPP_DATA_SIGNATURE") == null ? "" : data.getStringExtra("INAPP_DATA_SIGNATURE");

					GooglePurchase googlePurchase = new GooglePurchase();
					googlePurchase.setJson(jsonPurchases);

					// Finds the product whose id matches the purchase JSON, attaches the purchase,
					// and redraws. The break stops at the first match, and a purchase for an
					// unknown id changes nothing.
					for (Product product : products)
					{
						if (product.getSku().getProductId().equals(googlePurchase.getProductId()))
						{
							product.setPurchase(googlePurchase);
							product.getPurchase().setSignature(signature);

							// purchase state 0 means purchased
							if (googlePurchase.getPurchaseState() == 0)
							{
								parcel.addPackage(googlePurchase.getProductId());
							}

							// The redraw swaps the icon to purchased and makes further taps on
							// this row do nothing.
							setLayout();
							break;
						}
					}
				}
			}
		}
	}
}
