package com.ralretro.impresorasandroid;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int rootMain = 2130903083;
        public static int btnQuickPrint = 2130903059;
        public static int btnPhotoStudio = 2130903057;
        public static int btnAndroidPrint = 2130903042;
        public static int btnNew = 2130903055;
        public static int txtCurrentJobName = 2130903095;
        public static int txtCurrentJobState = 2130903096;
        public static int txtCurrentJobMeta = 2130903094;
        public static int txtTechnical = 2130903111;
        public static int txtStatus = 2130903109;
        public static int listJobs = 2130903076;
        public static int btnBack = 2130903043;
        public static int rootPhotoStudio = 2130903084;
        public static int btnAddFiles = 2130903040;
        public static int txtPhotoCount = 2130903105;
        public static int txtPageIndicator = 2130903104;
        public static int btnPrevPage = 2130903058;
        public static int btnNextPage = 2130903056;
        public static int imgPreview = 2130903075;
        public static int btnAdvanced = 2130903041;
        public static int panelAdvanced = 2130903079;
        public static int panelCurrentJob = 2130903080;
        public static int btnDiscover = 2130903050;
        public static int btnClear = 2130903044;
        public static int btnSettings = 2130903062;
        public static int listPrinters = 2130903077;
        public static int panelPrinter = 2130903082;
        public static int txtPrinterState = 2130903107;
        public static int txtPrinterDetail = 2130903106;
        public static int txtJobIcon = 2130903099;
        public static int txtJobName = 2130903101;
        public static int txtJobState = 2130903102;
        public static int txtJobMeta = 2130903100;
        public static int txtJobCheck = 2130903098;
        public static int rootSettings = 2130903085;
        public static int editHost = 2130903068;
        public static int editName = 2130903069;
        public static int txtInfo = 2130903097;
        public static int txtCapabilities = 2130903092;
        public static int btnTestSettings = 2130903065;
        public static int btnSave = 2130903060;
        public static int editConverterToken = 2130903066;
        public static int editConverterUrl = 2130903067;
        public static int btnFindConverter = 2130903051;
        public static int btnSaveConverter = 2130903061;
        public static int btnStudioPrint = 2130903063;
        public static int spFit = 2130903087;
        public static int spOrientation = 2130903088;
        public static int btnMoreOptions = 2130903054;
        public static int btnStudioSave = 2130903064;
        public static int spPaper = 2130903089;
        public static int spPhotosPerPage = 2130903090;
        public static int btnDelete = 2130903049;
        public static int btnColor = 2130903045;
        public static int btnMono = 2130903053;
        public static int edtCopies = 2130903070;
        public static int btnGeneratePreview = 2130903052;
        public static int btnDefault = 2130903048;
        public static int btnCopiesMinus = 2130903046;
        public static int btnCopiesPlus = 2130903047;
        public static int txtOfficeStatus = 2130903103;
        public static int panelMoreOptions = 2130903081;
        public static int spColorMode = 2130903086;
        public static int txtCopiesValue = 2130903093;
        public static int swManualSize = 2130903091;
        public static int manualSizePanel = 2130903078;
        public static int edtWidthCm = 2130903074;
        public static int edtHeightCm = 2130903072;
        public static int edtMarginMm = 2130903073;
        public static int edtGapMm = 2130903071;
        public static int txtSelectedCount = 2130903108;
        public static int txtStudioInfo = 2130903110;
    }

    public static final class drawable {
        private drawable() {}

        public static int panel_bg = 2130837507;
        public static int current_job_bg = 2130837505;
        public static int row_job_selected_bg = 2130837509;
        public static int row_job_bg = 2130837508;
        public static int job_icon_bg = 2130837506;
        public static int check_circle_bg = 2130837504;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2130968576;
        public static int activity_photo_studio = 2130968577;
        public static int activity_settings = 2130968578;
        public static int row_job = 2130968579;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131034112;
    }

    public static final class color {
        private color() {}

        public static int fenix_blue = 2130771970;
        public static int fenix_blue_dark = 2130771971;
        public static int black = 2130771968;
        public static int success_green = 2130771975;
        public static int danger_red = 2130771969;
        public static int muted = 2130771972;
        public static int soft_blue = 2130771974;
        public static int soft_bg = 2130771973;
        public static int white = 2130771976;
    }

    public static final class style {
        private style() {}

        public static int Theme_ImpresorasAndroid = 2131099648;
    }
}
