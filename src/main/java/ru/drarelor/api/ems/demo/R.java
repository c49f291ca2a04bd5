package ru.drarelor.api.ems.demo;

public final class R {
    private R() {
    }

    public static final class id {
        public static final int action_settings = 2131296683;
        public static final int button = 2131296713;
        public static final int email = 2131296777;
        public static final int fiscalizationFlag = 2131296789;
        public static final int payment = 2131296918;
        public static final int reason = 2131296926;
        public static final int sum = 2131296976;
        public static final int phone = 2131296919;
        public static final int vat = 2131297017;
        public static final int description = 2131296754;
        public static final int fullDescription = 2131296812;
        public static final int authorizationCode = 2131296701;
        public static final int captionView = 2131296718;
        public static final int dateTimeFrom = 2131296750;
        public static final int dateTimeTill = 2131296751;
        public static final int getPayInfo = 2131296813;
        public static final int groupBox = 2131296815;
        public static final int messageView = 2131296893;
        public static final int receiptNumber = 2131296927;
        public static final int resultView = 2131296928;
        public static final int rrnCode = 2131296932;
        public static final int secureCardNumber = 2131296955;
        public static final int titleView = 2131296997;
        public static final int btnOk = 2131296706;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_test_open = 2131427365;
        public static final int activity_api = 2131427359;
        public static final int activity_test_view_payment = 2131427369;
        public static final int test = 2131427492;
        public static final int activity_test_close = 2131427363;
        public static final int activity_test_cash_payment = 2131427362;
        public static final int activity_setup = 2131427360;
        public static final int newapi = 2131427415;
        public static final int activity_test_payment = 2131427366;
        public static final int activity_test_get_parameters = 2131427364;
        public static final int activity_test_return_payment = 2131427367;
        public static final int params_box = 2131427436;
        public static final int dialog = 2131427394;
        public static final int activity_test_settlement = 2131427368;
        public static final int activity_test_cancel_payment = 2131427361;

        private layout() {
        }
    }

    public static final class string {
        public static final int cancel_payment_short = 2131624307;
        public static final int cash_payment_short = 2131624311;
        public static final int need_setup_settings = 2131624379;
        public static final int enter_amount = 2131624325;
        public static final int secureCardNumber = 2131624432;
        public static final int get = 2131624348;
        public static final int enter_correct_amount = 2131624326;
        public static final int enter_desc = 2131624327;
        public static final int open = 2131624382;
        public static final int results = 2131624423;
        public static final int ok = 2131624381;
        public static final int setup = 2131624441;
        public static final int phone_number = 2131624416;
        public static final int sum = 2131624450;
        public static final int rrn = 2131624428;
        public static final int authorization_code = 2131624299;
        public static final int title_activity_payment = 2131624452;
        public static final int secure_code = 2131624433;
        public static final int receiptNumber = 2131624422;
        public static final int return_payment_short = 2131624426;
        public static final int view_payment_short = 2131624457;
        public static final int get_version = 2131624352;
        public static final int get_last_error = 2131624349;
        public static final int description = 2131624323;
        public static final int additional_params = 2131624295;
        public static final int get_parameters_short = 2131624351;
        public static final int email = 2131624324;
        public static final int payment_id = 2131624415;
        public static final int enter_payment_id = 2131624328;
        public static final int return_payment = 2131624424;
        public static final int app_name = 2131624297;
        public static final int close_short = 2131624317;
        public static final int date_time_format = 2131624321;
        public static final int cancel_payment = 2131624306;
        public static final int get_parameters = 2131624350;
        public static final int cash_payment = 2131624310;
        public static final int check = 2131624313;
        public static final int card_payment_short = 2131624309;
        public static final int close = 2131624316;
        public static final int return_payment_info = 2131624425;
        public static final int formated_samble = 2131624345;
        public static final int view_payment = 2131624456;
        public static final int date_time_format_wrong = 2131624322;
        public static final int vat = 2131624455;
        public static final int reason = 2131624421;
        public static final int settlement = 2131624440;
        public static final int card_payment = 2131624308;
        public static final int action_settings = 2131624294;
        public static final int full_description = 2131624347;
        public static final int fiscalization = 2131624332;
        public static final int secure_code_must_be_4_digits = 2131624434;

        private string() {
        }
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131099723;
        public static final int activity_vertical_margin = 2131099724;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int ic_launcher = 2131165334;

        private drawable() {
        }
    }

    public static final class menu {
        public static final int return_payment = 2131492870;
        public static final int cash_payment = 2131492865;
        public static final int test_payment = 2131492871;
        public static final int cancel_payment = 2131492864;
        public static final int view_payment = 2131492872;
        public static final int payment = 2131492869;

        private menu() {
        }
    }

    public static final class style {
        public static final int Theme_Dialog = 2131689762;

        private style() {
        }
    }
}
